/*
 * Shows the user's chosen list of installed launcher apps as games, lets the user add, remove or
 * rename entries, and launches a picked one while a bound screen-capture service is told to start
 * streaming it. onCreate starts and binds the streaming service, then a background thread loads
 * the saved list from shared preferences, adds preloaded packages found on the device, resolves
 * each entry against the package manager, drops entries that do not resolve and sorts the rest.
 * Tapping an entry stores it on the application object and runs startGame, which checks the
 * network and asks for the media projection permission when the service lacks it. It may then show
 * an interstitial ad before launchSelectedGame opens the app and configures the stream. The
 * service binder arrives asynchronously, so the startWhenConnected flag lets a launch requested
 * before the connection resume in onServiceConnected.
 */
package com.sollalor.screenstreamer.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sollalor.averstreamerapp.AIDLScreenStreamer;
import com.sollalor.camerastreamer.PortalActivity;
import com.sollalor.camerastreamer.PortalPageActivity;
import com.sollalor.network.NetworkUtils;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.ServiceScreenStreamer;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.util.AnalyticsHelper;
import com.sollalor.util.GameListItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The fields below are shared by the UI thread and the loader thread started in loadGameList, and
 * the selected game is kept on the application object rather than here so it survives the
 * permission round trip through onActivityResult.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GameListActivity extends Activity {
    /**
     * Reassigned by both saveGameList and loadGameList; addPreloadedGames reads it and relies on
     * loadGameList having set it before the worker thread calls it.
     */
    private SharedPreferences prefs;
    /**
     * The list shown on screen; filterAndSortGames empties whatever list it is given and returns a
     * new one, so every caller reassigns this field and rebuilds the adapter on the result.
     */
    private ArrayList<GameListItem> games = new ArrayList<GameListItem>();
    private GameListAdapter adapter;
    /**
     * Taken from the "parent" extra, defaulting to "cdn"; the value "full_screen" changes
     * back-button handling and the analytics sent in startStreaming.
     */
    private String parent;
    private ListView listView;
    /**
     * Null until onServiceConnected runs; code that needs it either checks for null or rebinds
     * with startWhenConnected set.
     */
    private AIDLScreenStreamer streamer;
    private MediaProjectionManager projectionManager;
    private TextView selectedCountText;
    private InterstitialAd interstitialAd;
    private AnalyticsHelper analytics;
    /**
     * True only when the starting intent carries a "forced_permission" extra set to true; the
     * activity then only requests the capture permission.
     */
    private boolean forcedPermission;

    private final String prefsName = "game_list_store";
    /**
     * Set when a launch or back press needed the service before it was connected;
     * onServiceConnected checks it to call launchSelectedGame.
     */
    private boolean startWhenConnected = false;
    /**
     * Set right after every bindService call, before the connection arrives, so onDestroy unbinds
     * even when the binder never came.
     */
    private boolean bound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_list);

        // MediaProjection exists only from API 21, so older devices are sent to O111IntroActivity;
        // returning here skips creating analytics and everything else below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { //5.0
            startActivity(new Intent(this, O111IntroActivity.class));
            finish();
            return;
        }

        analytics = new AnalyticsHelper(this, getString(R.string.ga_screen_game_list));

        // Each missing level (no intent, no extras, no key) falls back to the same "cdn" value.
        final Intent intent = getIntent();
        if (intent == null) {
            parent = "cdn";
        } else {
            final Bundle args = intent.getExtras();
            if (args == null) {
                parent = "cdn";
            } else {
                parent = args.getString("parent", "cdn");
            }
        }

        listView = (ListView) findViewById(R.id.listview_allgame);

        final ImageButton btnAdd = (ImageButton) findViewById(R.id.button_add_game);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddGameDialog();
            }
        });

        // The settings button is hidden, though its click listener is still attached in case it is
        // shown again.
        final View btnSetting = findViewById(R.id.button_setting);
        if (btnSetting != null) {
            btnSetting.setVisibility(View.GONE);
            btnSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(O111SettingsActivity.createIntent(GameListActivity.this, "GameList"));
                }
            });
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a click arriving while the list is empty, since position would
                // then be out of range.
                if (games.size() == 0)
                    return;
                final GameListItem item = games.get(position);
                startGame(item);
            }
        });

        projectionManager = getProjectionManager();

        // hasExtra and the false default together mean a missing extra and an extra set to false
        // both give false.
        forcedPermission = getIntent() != null
                && getIntent().hasExtra("forced_permission")
                && getIntent().getBooleanExtra("forced_permission", false);

        // In this branch the capture permission is requested at once. The service is started and
        // bound, but the list is not loaded here.
        if (forcedPermission) {
            startAndBindService();
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 4001);
        } else {
            // Posting to a handler runs this block after onCreate returns, on the main thread; the
            // add button stays disabled and the progress view visible until the loader thread's UI
            // callback in loadGameList re-enables and hides them.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    View progress = findViewById(android.R.id.progress);
                    if (progress != null)
                        progress.setVisibility(View.VISIBLE);
                    analytics.setup();
                    findViewById(R.id.button_add_game).setEnabled(false);
                    startAndBindService();
                    loadInterstitialAd();
                    loadGameList();
                }
            });
        }
    }

    /**
     * Creates the ad object once per activity; later reloads go through requestInterstitialAd so
     * the same object is reused.
     */
    private void loadInterstitialAd() {
        if (!getResources().getBoolean(R.bool.feature_enable_interstitial_ad)) {
            return;
        }

        interstitialAd = new InterstitialAd(getBaseContext());
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        requestInterstitialAd();
    }

    private void requestInterstitialAd() {
        if (!getResources().getBoolean(R.bool.feature_enable_interstitial_ad)) {
            return;
        }

        // After an ad closes, launchSelectedGame finishes the activity, so this check keeps a
        // reload from being started for an activity that is going away.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        final AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        interstitialAd.loadAd(adRequest);
    }

    /**
     * The item is stored on the application before any check so that, if the permission dialog
     * interrupts here, onActivityResult can read it back and call this method again.
     */
    private void startGame(GameListItem item) {
        ((StreamerApplication) getApplication()).setGameListItem(item);

        if (!NetworkUtils.isNetworkConnected(this)) {
            NetworkDisconnectedDialog.showMessage(getFragmentManager(), getString(R.string.o111_dialog_message_network_disconnected));
            Log.e("GameListActivity", "no network, stop right here");
            return;
        }

        try {
            // When the service is not yet connected the permission check is skipped, and
            // launchSelectedGame later rebinds and retries.
            if (streamer != null && !streamer.hasPermission()) {
                Log.w("GameListActivity", "try to get permission");
                try {
                    // The result comes back to onActivityResult with request code 4001, which
                    // resumes the launch on success.
                    startActivityForResult(projectionManager.createScreenCaptureIntent(), 4001);
                } catch (ActivityNotFoundException e) {
                    Log.e("GameListActivity", "unable to start: " + e.getMessage());
                }
                return;
            }
        } catch (RemoteException e1) {
            Log.e("GameListActivity", "startGame: " + e1.getMessage());
            e1.printStackTrace();
        }

        // With ads enabled, an ad that is not loaded yet does not delay the game; a loaded ad
        // defers the launch until it is closed, and the close handler also requests the next ad.
        if (getResources().getBoolean(R.bool.feature_enable_interstitial_ad)) {
            if (interstitialAd == null || !interstitialAd.isLoaded()) {
                launchSelectedGame();
                return;
            }

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestInterstitialAd();
                    launchSelectedGame();
                }
            });
            interstitialAd.show();
        } else {
            launchSelectedGame();
        }
    }

    /**
     * Reads the game from the application rather than from a parameter, so onServiceConnected can
     * call it with no arguments after a late bind.
     */
    private void launchSelectedGame() {
        final StreamerApplication application = (StreamerApplication) getApplication();
        final GameListItem item = application.getGameListItem();

        if (item == null) {
            Log.e("GameListActivity", "no game selected");
            return;
        }

        // Rebinding with startWhenConnected set makes onServiceConnected call this method again
        // once the binder arrives.
        if (streamer == null) {
            Log.e("GameListActivity", "what the hell... try bind service again");
            startWhenConnected = true;
            bindService(new Intent(this, ServiceScreenStreamer.class), serviceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
            bound = true;
            return;
        }

        // saveGameList right after persists whatever PlayThisGame changed on the item, together
        // with the rest of the list, before the activity finishes.
        item.PlayThisGame();
        saveGameList();

        analytics.logEventViewItem(item.getPackageName(), item.getName(), getString(R.string.ga_screen_game_list));

            Log.v("GameListActivity", "start " + item.getPackageName());

        // A stored class name gives an explicit launcher component; if that activity is gone, the
        // package's default launch intent is tried instead.
        if (item.getClassName() != null) {
            final Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setClassName(item.getPackageName(), item.getClassName());
            i.setPackage(item.getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                startActivity(i);
            } catch (ActivityNotFoundException ae) {
                Log.e("GameListActivity", "unable to launch activity by our own");
                try {
                    startActivity(getPackageManager().getLaunchIntentForPackage(item.getPackageName()));
                } catch (ActivityNotFoundException e) {
                    Log.e("GameListActivity", "unable to launch activity " + item.getPackageName());
                }
            }
        } else {
            try {
                startActivity(getPackageManager().getLaunchIntentForPackage(item.getPackageName()));
            } catch (ActivityNotFoundException e) {
                Log.e("GameListActivity", "unable to launch activity " + item.getPackageName());
            }
        }
        // Streaming is configured after the game has been started, and finish removes this list
        // from the back stack.
        startStreaming(item);
        finish();
    }

    /**
     * Screen geometry, orientation, density and status bar height go to the service only when no
     * stream is running, so an active stream keeps its setup; description, window and game name
     * are refreshed on every call.
     */
    private void startStreaming(GameListItem item) {
        try {
            final DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final int pixWidth = metrics.widthPixels;
            final int pixHeight = metrics.heightPixels;
            final int densityDpi = metrics.densityDpi;

            if (!streamer.isStreaming()) {
                streamer.initScreenSize(pixWidth, pixHeight);
                streamer.isLandScape(isLandscape());
                streamer.setDensity(pixWidth, pixHeight, densityDpi);
                streamer.initalStatusBarHeight(getStatusBarHeight());
            }
            streamer.modifyDescription(getString(R.string.watch_now, item.getName()));
            streamer.showFullScreenWindow();
            streamer.unfocusWindow(806);
            streamer.setGameName(item.getName());

            if (analytics != null) {
                // Only a game change made from the full-screen control sends this click event.
                if (parent.equals("full_screen")) {
                    analytics.sendClickAction(R.string.ga_label_stream_control_choose_game_changed);
                }
            }
        } catch (RemoteException e) {
            Log.e("GameListActivity", "startGame: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // save the game list info in SharedPreference
    private void saveGameList() {

        prefs = this.getSharedPreferences(prefsName, 0);
        String data = "";

        for (int i = 0; i < games.size(); ++i) {
            GameListItem item = games.get(i);

            // if class name of activity exist, store it.
            if (item.getClassName() != null) {
                data += String.format(Locale.US, "%s<AVT>%s:%s<AVT>%d<AVT>%d<AVT>%s<AVTn>",
                        item.getName(), item.getPackageName(), item.getClassName(),
                        item.getLastTime(), item.getPlayingCount(), item.getAliasName());
            } else {
                data += String.format(Locale.US, "%s<AVT>%s<AVT>%d<AVT>%d<AVT>%s<AVTn>",
                        item.getName(), item.getPackageName(),
                        item.getLastTime(), item.getPlayingCount(), item.getAliasName());
            }
        }
        prefs.edit().putString("game_list", data).apply();
    }

    // load the game info from SharePreference
    private void loadGameList() {
        // prefs is assigned on the calling thread before the worker starts, so both the worker and
        // addPreloadedGames see it set.
        prefs = this.getSharedPreferences(prefsName, 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String data = prefs.getString("game_list", "");
                if (data.equals("")) {
                    Log.d("GameListActivity", "no data");
                } else {
                    // Data without any <AVTn> marker is split on newlines instead; String.split
                    // drops trailing empty pieces, so the final terminator adds no empty record.
                    String[] anyList = data.split("\n");
                    if(data.contains("<AVTn>")){
                        anyList  = data.split("<AVTn>");
                    }
                    int count = anyList.length;

                    for (int i = 0; i < count; ++i) {
                        String gameItemData = anyList[i];
                        // A piece shorter than five characters stops parsing, so any records after
                        // it are skipped, not just that piece.
                        if (gameItemData.length() < 5) {
                            break;
                        }
                        final GameListItem item = new GameListItem(gameItemData);
                        games.add(item);
                    }
                }

                // Each of the following steps queries the package manager and can be slow, so the
                // activity's state is checked again between them to stop early once it is closing.
                if (isFinishing() || isDestroyed()) {
                    Log.w("GameListActivity", "app close, don't check new apps");
                    return;
                }
                addPreloadedGames();

                if (isFinishing() || isDestroyed()) {
                    Log.w("GameListActivity", "app close, don't get app icon");
                    return;
                }
                resolveGameInfo();

                if (isFinishing() || isDestroyed()) {
                    Log.w("GameListActivity", "app close, no need to further");
                    return;
                }
                // Entries left without resolve info are dropped here, and the following save
                // writes the pruned list, so apps that no longer resolve also disappear from
                // storage.
                games = filterAndSortGames(games);
                adapter = new GameListAdapter(GameListActivity.this, games);

                saveGameList();

                if (isFinishing() || isDestroyed()) {
                    Log.w("GameListActivity", "app close, don't update GUI");
                    return;
                }
                // Views may only be touched on the UI thread; this is also where the add button
                // and progress view set up in onCreate are restored.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listView.setAdapter(adapter);
                        listView.setEmptyView(findViewById(android.R.id.empty));
                        findViewById(R.id.button_add_game).setEnabled(true);
                        analytics.logEventViewItemList(getString(R.string.ga_screen_game_list));
                        final View progress = findViewById(android.R.id.progress);
                        if (progress != null) {
                            progress.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    // check if new apps need to be added to our predefined game list
    private void addPreloadedGames() {
        final Resources res = getResources();
        List<String> preloadData = Arrays.asList(res.getStringArray(R.array.preload_game_list));
        final PackageManager pm = getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);

        if (!resolveInfoList.isEmpty()) {
            for (ResolveInfo resolveInfo : resolveInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (preloadData.contains(packageName)) {
                    if (!prefs.getBoolean(packageName, false)) {
                        boolean isDuplicate = false;
                        for (int i = 0; i < games.size(); ++i) {
                            GameListItem item = games.get(i);
                            if (item.getPackageName().equals(packageName)) {
                                isDuplicate = true;
                                break;
                            }

                        }
                        if (!isDuplicate) {
                            GameListItem item = new GameListItem(GameListActivity.this, resolveInfo);
                            games.add(item);
                        }
                        prefs.edit().putBoolean(packageName, true).apply();
                    }

                }
            }
        }
    }

    // update the information for each game
    private void resolveGameInfo() {
        final PackageManager pm = getPackageManager();

        if (games == null || games.isEmpty())
            return;

        for (int i = 0, si = games.size(); i < si; ++i) {
            final GameListItem item = games.get(i);
            final String pkg = item.getPackageName();
            final String cls = item.getClassName();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            if (cls != null) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClassName(pkg, cls);
                intent.setPackage(pkg);
            } else
                intent = pm.getLaunchIntentForPackage(pkg);

            // the package is no longer installed
            if (intent == null)
                continue;

            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
            if (resolveInfoList != null && !resolveInfoList.isEmpty()) {
                if (resolveInfoList.size() > 0) {
                    item.setResolveInfo(GameListActivity.this, resolveInfoList.get(0));
                }
            }

        }
    }

    /**
     * Offers every launcher activity not already in the list, sorted by name; on OK the checked
     * ones are merged through setGameList and saved.
     */
    private void showAddGameDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog_Alert)
                .setTitle(getString(R.string.gamelist_addlist));

        final View addView = LayoutInflater.from(this).inflate(R.layout.dialog_addgame, null);
        final ListView addGameListView = (ListView) addView.findViewById(R.id.listview_addgame);

        selectedCountText = (TextView) addView.findViewById(R.id.text_chose);

        ArrayList<GameListItem> list = new ArrayList<GameListItem>();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, 0);
        if (!resolveInfoList.isEmpty()) {
            for (ResolveInfo resolveInfo : resolveInfoList) {
                final String packageName = resolveInfo.activityInfo.packageName;
                // Activities from this app's own package prefix are never offered as games.
                if (packageName.startsWith("com.sollalor.screenstreamer")) {
                    continue;
                }

                final String className = resolveInfo.activityInfo.name;
                boolean duplicateFound = false;

                for (int i = 0, si = games.size(); i < si; ++i) {
                    final GameListItem item = games.get(i);
                    if (packageName.equals(item.getPackageName())) {
                        // a listed game without class name matches any activity of its package
                        if (item.getClassName() == null) {
                            duplicateFound = true;
                            break;
                        } else if (item.getClassName().equals(className)) {
                            duplicateFound = true;
                            break;
                        }
                    }
                }
                if (!duplicateFound) {
                    final GameListItem item = new GameListItem(this, resolveInfo);
                    list.add(item);
                }
            }
        }

        // sort the app list with alphabet
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareItems((GameListItem) o1, (GameListItem) o2);
            }

            // compare with AppName
            public int compareItems(GameListItem p1, GameListItem p2) {
                // String.compareTo is case-sensitive, so "Zebra" sorts before "apple".
                return p1.getName().compareTo(p2.getName());
            }
        });

        final AddGameAdapter addGameAdapter = new AddGameAdapter(this, list);
        addGameListView.setAdapter(addGameAdapter);

        builder.setView(addView);
        builder.setPositiveButton(getString(R.string.gamelist_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ArrayList<GameListItem> list = addGameAdapter.getSelectedItems();
                        setGameList(list);
                        saveGameList();
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(getString(R.string.gamelist_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Posts to the UI thread so it can be called from any thread, and does nothing until
     * showAddGameDialog has set selectedCountText. A count of 0 or 1 uses its own string, while 3
     * formats gamelist_select_x with 3.
     */
    public void updateSelectedCount(final int count) {
        if (selectedCountText != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (count == 0) {
                        selectedCountText.setText(getString(R.string.gamelist_select_zero));
                    } else if (count == 1) {
                        selectedCountText.setText(getString(R.string.gamelist_select_one));
                    } else {
                        selectedCountText.setText(getString(R.string.gamelist_select_x, count));
                    }
                }
            });
        }
    }

    /**
     * A new adapter is required because filterAndSortGames empties the old list the previous
     * adapter was built on and returns a different list.
     */
    private void setGameList(ArrayList<GameListItem> list) {
        for (int i = 0; i < list.size(); ++i) {
            games.add(list.get(i));
        }
        games = filterAndSortGames(games);
        adapter = new GameListAdapter(GameListActivity.this, games);
        listView.setAdapter(adapter);
    }

    // delete or edit
    public void showDeleteDialog(final GameListItem item, View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final View buttonView = LayoutInflater.from(this).inflate(R.layout.dialog_deletegame, null);

        final TextView title = (TextView) buttonView.findViewById(R.id.text_delete_title);
        if (title != null) {
            title.setText(item.getName());
        }
        builder.setView(buttonView);

        final Dialog deleteDialog = builder.create();
        Window window = deleteDialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.Dialog_Bottom);
        }

        final View delete = buttonView.findViewById(R.id.linear_delete_click);
        if (delete != null) {
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();
                    analytics.sendClickAction(R.string.ga_action_game_remove);

                    // games is still the list the current adapter holds, so notifying that adapter
                    // is enough here without building a new one.
                    games.remove(item);
                    adapter.notifyDataSetChanged();
                    saveGameList();
                }
            });
        }

        final View edit = buttonView.findViewById(android.R.id.edit);
        if (edit != null) {
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The alias dialog saves the list itself when confirmed, so nothing is saved
                    // here.
                    showEditAliasDialog(item);
                    analytics.sendClickAction(R.string.ga_action_game_edit_alias);
                    deleteDialog.dismiss();
                }
            });
        }
        deleteDialog.show();
    }

    /**
     * Pre-fills the current alias and, on OK, stores the text and saves the whole list.
     */
    private void showEditAliasDialog(final GameListItem item) {
        if(item==null) {
            Log.e("GameListActivity", "we can't show a dialog without source game");
            return;
        }

        final LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View textEntryView = factory.inflate(R.layout.dialog_edit_game, null);

        final EditText aliasInput = (EditText) textEntryView.findViewById(android.R.id.edit);
        if (aliasInput != null) {
            aliasInput.setText(item.getAliasName());
        }

        final AlertDialog editAliasDialog = new AlertDialog.Builder(this, R.style.AppTheme_Dialog_Alert)
                .setTitle(getString(R.string.gamelist_edit_alias))
                .setView(textEntryView)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // aliasName stays null only when the layout has no edit field; an empty
                        // field still saves an empty alias.
                        String aliasName = null;
                        if (aliasInput != null) {
                            aliasName = aliasInput.getText().toString();
                        }
                        if (aliasName != null) {
                            item.setAliasName(aliasName);
                            saveGameList();
                            analytics.sendClickAction(R.string.ga_action_game_edit_alias_done);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // show the keyboard together with the dialog
        if (editAliasDialog.getWindow() != null) {
            editAliasDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        editAliasDialog.show();
    }

    /**
     * Drains the given list by removing from the front until it is empty, keeping only items with
     * resolve info, so the caller's list ends empty and must be replaced with the returned one.
     */
    private ArrayList<GameListItem> filterAndSortGames(ArrayList<GameListItem> games) {
        // filter out unavailable app
        final ArrayList<GameListItem> newList = new ArrayList<GameListItem>();
        while (games.size() > 0) {
            final GameListItem item = games.get(0);
            games.remove(0);
            if (item.getResolveInfo() != null) {
                newList.add(item);
            }
        }

        // sort our app list (based on their last time of usage) in prefence
        Collections.sort(newList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareItems((GameListItem) o1, (GameListItem) o2);
            }

            // compare the last usage time
            public int compareItems(GameListItem p1, GameListItem p2) {
                // When both games were never played, or their last times are equal, names decide;
                // otherwise the later last time comes first. For example, times 200 and 100 give
                // -1, so 200 is first, while play counts 0 and 0 with times 50 and 70 fall back to
                // names.
                if ((p1.getPlayingCount() == 0 && p2.getPlayingCount() == 0)
                        || p1.getLastTime() == p2.getLastTime()) {
                    return p1.getName().compareTo(p2.getName());
                } else {
                    long d1 = p1.getLastTime();
                    long d2 = p2.getLastTime();
                    return (d2 < d1) ? -1 : ((d2 == d1) ? 0 : 1);
                }
            }
        });

        return newList;
    }

    /*************************************************************************
     *                 streamer service connection                           *
     ************************************************************************
     */

    private void startAndBindService() {
        startService(new Intent(this, ServiceScreenStreamer.class));
        bindService(new Intent(this, ServiceScreenStreamer.class), serviceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * Connection to the streaming service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface turns the raw binder into the AIDL interface used for every streamer
            // call in this activity.
            streamer = AIDLScreenStreamer.Stub.asInterface(service);

            // handle startGame before the service connected
            if (startWhenConnected) {
                Log.v("GameListActivity", "hi! start the game and control panel now");
                launchSelectedGame();
            }
        }
    };

    /**
     * Uses the current resource display metrics; a square screen counts as landscape, and 1080 by
     * 1920 gives false.
     */
    private boolean isLandscape() {
        final Resources resources = getResources();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        return height <= width;
    }

    /**
     * On success with the service connected, the permission result is handed to the service and
     * the pending game goes back through startGame, which checks hasPermission again. A
     * permission-only start with no pending game just finishes. A cancel, another request code or
     * a missing service falls through, logs and clears the pending game so it is not launched
     * later.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final StreamerApplication application = (StreamerApplication) getApplication();

        if (requestCode == 4001 && resultCode == Activity.RESULT_OK) {
            try {
                if (streamer != null) {
                    streamer.resultOK(resultCode, data);
                    final GameListItem item = application.getGameListItem();
                    if (item != null) {
                        // continue the pending game launch
                        startGame(item);
                    } else if (forcedPermission) {
                        // opened only to ask for the permission
                        finish();
                    }
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
        }

        Log.e("GameListActivity", String.format("requestCode = %d, resultCode = %d", requestCode, resultCode));
        application.setGameListItem(null);
    }

    /**
     * Called from onCreate only after the API 21 check, which the platform service requires.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private MediaProjectionManager getProjectionManager() {
        return (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * Unbinds whenever a bind was requested, even if the connection never completed.
     */
    @Override
    public void onDestroy() {
        analytics.dispose();
        super.onDestroy();
        // Unbinds whenever a bind was made, whether or not the service is connected now.
        if (bound || streamer != null) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * From the full-screen control, back restores the streamer window and closes this list. If the
     * service is not connected, it rebinds with startWhenConnected set, so onServiceConnected then
     * runs launchSelectedGame for the stored game. Otherwise a resource flag chooses between
     * opening a portal and the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        if (parent != null && parent.equals("full_screen")) {
            if (streamer != null) {
                try {
                    streamer.showFullScreenWindow();
                    streamer.unfocusWindow(806);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                finish();
            } else {
                Log.e("GameListActivity", "what the hell... try bind service again");
                startWhenConnected = true;
                bindService(new Intent(this, ServiceScreenStreamer.class), serviceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
                bound = true;
            }
        } else if (getResources().getBoolean(R.bool.feature_enable_o110_support)) {
            openPortal();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * getIdentifier returns 0 when the platform has no such dimension, and the height then stays
     * 0.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * A resource flag picks which portal activity opens, and this activity finishes so back does
     * not return to it.
     */
    private void openPortal() {
        final Intent portal;
        if (getResources().getBoolean(R.bool.feature_portal_page)) {
            portal = new Intent(this, PortalPageActivity.class);
        } else {
            portal = new Intent(this, PortalActivity.class);
        }
        startActivity(portal);
        finish();
    }
}
