/*
 * Runs the settings screen of a preference-header activity for the CDN switch with id 79110.
 * onBuildHeaders loads headers from XML, and updateHeaders rewrites their titles and summaries
 * from the current switch state and the titles cached in O110Settings. loadCdnTitle fetches a
 * fresh title on a worker thread, caches it, and calls refreshHeaders, which reapplies
 * updateHeaders and rebuilds the adapter on the UI thread. A ProgressDialogFragment is shown and
 * hidden through showProgress, gated by the finishing, destroyed and stateSaved flags. Results
 * from the title editor (20110) and the CDN chooser (20210) feed back into saving the title or
 * reloading it.
 */
package com.sollalor.camerastreamer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.sollalor.averstreamerapp.BcCallbackSettings;
import com.sollalor.averstreamerapp.O110Settings;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.callback.ConnectCallback;
import com.sollalor.network.NetworkUtils;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.cdn.CdnChooseActivity;
import com.sollalor.screenstreamer.cdn.CdnFactory;
import com.sollalor.screenstreamer.pref.BasePreferenceFragment;
import com.sollalor.screenstreamer.pref.HeaderAdapter;
import com.sollalor.screenstreamer.pref.VideoQualityFragment;
import com.sollalor.screenstreamer.ui.EditorTitleActivity;
import com.sollalor.screenstreamer.ui.NetworkDisconnectedDialog;
import com.sollalor.util.AnalyticsHelper;
import com.sollalor.util.AvtToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements CdnResultCallback because the CdnFactory built with (this, this) reports to onResult,
 * which turns the progress dialog on or off.
 */
@SuppressLint("ParcelCreator")
public class O110SettingsActivity extends BcCallbackSettings implements CdnResultCallback
{
    /**
     * Assigned only in onPostCreate, so it is null while super.onCreate builds headers. It carries
     * this activity as callback only when homeAsBack is false.
     */
    protected CdnFactory cdnManager;
    /**
     * True for instances started through onBuildStartFragmentIntent. Such instances build a
     * CdnFactory without a callback, never connect or send analytics, and skip disconnect in
     * onDestroy.
     */
    protected boolean homeAsBack;
    /**
     * Set in onSaveInstanceState and cleared in onPostResume; while true, show requests for
     * progress and network dialogs are dropped.
     */
    protected boolean stateSaved = false;

    /**
     * Passed to launchForSwitch whenever this activity (re)connects. A successful connection
     * triggers a title load unless the state is -1.
     */
    private final ConnectCallback cdnCallback = new ConnectCallback()
    {
        @Override
        public void onConnected()
        {
            // -1 is the state for which updateHeaders shows the not-signed-in title, so there is
            // no title to fetch.
            if (cdnManager.getSwitchState(79110) != -1)
            {
                loadCdnTitle();
            }
        }

        @Override
        public void onConnectFailed()
        {
            Log.e("SettingsActivity", "CDN connection ERROR");
        }
    };

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target)
    {
        // Headers are rebuilt from XML each time; invalidateHeaders makes the framework call this
        // again, so updateHeaders must reapply every change.
        loadHeadersFromResource(R.xml.pref_o110_headers, target);
        updateHeaders(target);
    }

    @Override
    public Intent onBuildStartFragmentIntent(String fragmentName, Bundle extras, int titleRes, int shortTitleRes)
    {
        // Child settings screens open in a new activity in single-pane mode; the extra tells that
        // instance it is a sub-screen, so onPostCreate treats it as homeAsBack.
        Intent intent = super.onBuildStartFragmentIntent(fragmentName, extras, titleRes, shortTitleRes);
        intent.putExtra("avt_home_as_back", true);
        return intent;
    }

    /**
     * Holds the list last processed by updateHeaders, or the list restored in onCreate;
     * setListAdapter builds its HeaderAdapter over this list rather than over the adapter it is
     * given.
     */
    private List<Header> headers;
    private HeaderAdapter headerAdapter;
    /**
     * Serializes the worker threads started by loadCdnTitle, so overlapping fetches and cache
     * writes run one after another.
     */
    private final Object cdnLock = new Object();
    /**
     * Mutates the given headers in place. For example, with switchState 2 the broadcast-title
     * header gets window_channel_name as its title and the cached title for state 2 as its
     * summary; with 5 it gets the broadcast title and "Not support".
     */
    private void updateHeaders(List<Header> target)
    {
        if (target == null)
        {
            Log.w("SettingsActivity", "no header, no update");
            return;
        }
        O110Settings settings = O110Settings.getInstance(this);
        // Removals are collected and applied after the loop, because removing from target inside
        // the for-each would throw ConcurrentModificationException.
        List<Header> removeList = new ArrayList<Header>();
        for (Header header : target)
        {
            if (header.id == R.id.header_id_o110_quality)
            {
                // The quality header shows the CDN name for the current state, or "unknown" for
                // -1.
                header.summary = getCdnSummary();
            }
            else
                if (header.id == R.id.header_id_o110_broadcast_title)
                {
                // A fresh CdnFactory is used here because this runs from onBuildHeaders inside
                // super.onCreate, before onPostCreate assigns cdnManager.
                int switchState = new CdnFactory(this).getSwitchState(79110);
                if (switchState == -1)
                {
                    // State -1 clears the summary so no stale title from an earlier state remains.
                    header.titleRes = R.string.app_settings_manage_cdn_not_sign_in;
                    header.summary = "";
                }
                else
                    if (switchState == 5 || switchState == 99)
                {
                    header.titleRes = R.string.window_broadcast_title;
                    header.summary = "Not support";
                }
                else
                {
                        // Any other state keeps its existing summary when nothing is cached for
                        // it; states 2 and 3 are labelled as channel names, all others as
                        // broadcast titles.
                        int defTitleRes = R.string.window_broadcast_title;
                        if (switchState == 2 || switchState == 3)
                        {
                            defTitleRes = R.string.window_channel_name;
                        }
                        header.titleRes = defTitleRes;
                        if (settings.getCachedCdnTitle(switchState) != null)
                        {
                            header.summary = settings.getCachedCdnTitle(switchState);
                        }
                }
                                
            }
            else
                if (header.id == R.id.header_id_o110_quality_brightness && !getResources().getBoolean(R.bool.feature_enable_bc310_support))
                {
                // With the bc310 feature flag off, the brightness header is dropped from the list
                // entirely.
                removeList.add(header);
            }
        }

        for(Header header:removeList)
        {
            target.remove(header);
        }
        headers = target;
    }

    @Override
    public boolean onIsMultiPane()
    {
        // Forcing single-pane mode shows only the header list, so each header fragment opens in a
        // new activity built by onBuildStartFragmentIntent.
        return false;
    }

    /**
     * A spinner dialog that cannot be cancelled by touch or back. The message lives only in a
     * field, so an instance recreated through the no-argument constructor shows no text.
     */
    @SuppressLint("ValidFragment")
    public static class ProgressDialogFragment extends DialogFragment
    {
        private final String message;

        public ProgressDialogFragment()
        {
            this(null);
        }

        ProgressDialogFragment(String message)
        {
            this.message = message;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            if (getActivity() == null)
            {
                Log.w("SettingsActivity", "no activity...");
                // Returns no dialog when detached from an activity, instead of building one
                // without a context.
                return null;
            }
            ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dialog_Alert);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // A null or empty message leaves the spinner without text.
            if (message != null && !message.isEmpty())
            {
                dialog.setMessage(message);
            }
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    // consume the back key release so the dialog stays up
                    return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
                }
            });
            return dialog;
        }

        @Override
        public void show(FragmentManager manager, String tag)
        {
            // Shown only while the fragment manager is alive and the fragment is not detached or
            // being removed; otherwise the call does nothing. commitAllowingStateLoss avoids the
            // exception after state has been saved.
            if (!manager.isDestroyed() && !isDetached() && !isRemoving())
            {
                FragmentTransaction ft = manager.beginTransaction();
                ft.add(this, tag);
                ft.commitAllowingStateLoss();
            }
        }

        @Override
        public int show(FragmentTransaction transaction, String tag)
        {
            // Same state-loss tolerant commit as the other show overload; returns the
            // transaction's commit identifier.
            transaction.add(this, tag);
            return transaction.commitAllowingStateLoss();
        }
    }

    /**
     * May be called from the worker thread in loadCdnTitle. Header fields are updated and the
     * adapter is swapped on the UI thread.
     */
    private void refreshHeaders()
    {
        // Does nothing once the activity is finishing or destroyed, so a late worker-thread call
        // does not touch a closing screen.
        if (!isFinishing() && !isDestroyed())
        {
            runOnUiThread(new Runnable(){
                @Override
                public void run()
                {
                    updateHeaders(headers);
                    // The adapter argument is checked only for null; the override creates a new
                    // HeaderAdapter over headers. invalidateHeaders then has the framework rebuild
                    // the list through onBuildHeaders.
                    setListAdapter(headerAdapter);
                    invalidateHeaders();
                }
            });
        }
        else
            {
            Log.w("SettingsActivity", "don't update Activity");
        }
    }

    /**
     * Gets the broadcast title for the current switch state and refreshes the headers. State -1
     * returns without a refresh, states 5 and 99 refresh only, and every other state fetches on a
     * worker thread.
     */
    private void loadCdnTitle()
    {
        // The state is read once and captured as final, so the worker thread uses the value seen
        // at call time.
        final int switchState = cdnManager.getSwitchState(79110);
        if (switchState == -1)
        {
            return;
        }
        else
            {
            if (switchState == 5 || switchState == 99)
            {
                //...NOT Support
                refreshHeaders();
                return;
            }
            final O110Settings settings = O110Settings.getInstance(this);
            new Thread(new Runnable(){
                @Override
                public void run()
                {
                    // Checks again under the lock, because the activity may have closed between
                    // start() and acquiring cdnLock.
                    synchronized(cdnLock)
                    {
                        if (isFinishing() || isDestroyed() || cdnManager == null)
                        {
                            Log.w("SettingsActivity", "avoid update a closing activity");
                            return;
                        }
                        // Offline, headers are refreshed from the cache only and no progress
                        // dialog is shown.
                        if (!NetworkUtils.isNetworkConnected(getBaseContext()))
                        {
                            Log.w("SettingsActivity", "no network, we can only use cached data");
                            refreshHeaders();
                        }
                        else
                        {
                            // Cases 0, 2 and 3 call showProgress again; once the first show has
                            // set progressDialog, the repeats only relock the orientation.
                            showProgress(true, 0);
                        final long time = System.currentTimeMillis();
                        String title = null;
                            // States without a case, for example 4, leave title null and are
                            // handled by the check below.
                            switch (switchState)
                        {
                        case 1:
                        {
                                        if (getResources().getBoolean(R.bool.feature_enable_youtube_gaming))
                            {
                                title = cdnManager.getCdnTitle();
                            }
                            else
                            {
                                // With the feature flag off, nothing is fetched; the cached title
                                // for state 1 is read with a default built from the user name.
                                title = settings.getCachedCdnTitle(1, getString(R.string.title_youtube_default_broadcast_name, cdnManager.getUserName(switchState), ""));
                            }
                            break;
                        }
                        case 2:
                        case 3:
                        {
                                        showProgress(true, 0);
                                        title = cdnManager.getCdnTitle();
                            break;
                        }
                        case 0:
                            showProgress(true, 0);
                            title = cdnManager.getCdnTitle();
                                    break;
                        }

                        final long cost = System.currentTimeMillis() - time;
                        Log.v("SettingsActivity", String.format("cost %d ms", cost));
                        // A null title is discarded for every state except 0. For example, state 4
                        // refreshes from the cache and hides progress, while state 0 stores its
                        // null result.
                        if (title == null && 0 != switchState)
                        {
                            Log.w("SettingsActivity", "Oops, no data found");
                            refreshHeaders();
                            showProgress(false, 0);
                            return;
                        }
                        // The title is cached before the refresh so updateHeaders picks it up as
                        // the header summary.
                        settings.putCachedCdnTitle(switchState, title);

                        // Checked again because the fetch above may have outlasted the activity.
                        if (!isFinishing() && !isDestroyed())
                        {
                            refreshHeaders();
                            showProgress(false, 0);
                        }
                        else
                            {
                            Log.w("SettingsActivity", "avoid update a closing activity");
                        }
                        }
                    }
                }
            }).start();
        }
        
    }

    /**
     * On KitKat and later the framework asks this before creating a fragment named in an intent;
     * only the exact class names in VALID_FRAGMENTS are accepted.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected boolean isValidFragment(String fragmentName)
    {
        for (String fraName : VALID_FRAGMENTS)
        {
            if (fraName.equals(fragmentName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Names of the four fragment classes this screen may host; a new sub-screen must be added
     * here, or isValidFragment rejects it.
     */
    private static final String[] VALID_FRAGMENTS =
    {
        CdnChooseActivity.O110CdnFragment.class.getName(),
        VideoQualityPreferenceFragment.class.getName(),
        PersonalizationPreferenceFragment.class.getName(),
        BasePreferenceFragment.class.getName()
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // headers must be set before super.onCreate, because on recreation the framework restores
        // its header list and calls setListAdapter, which builds the adapter from this field.
        if (savedInstanceState != null)
        {
            headers=savedInstanceState.getParcelableArrayList(EXTRA_HEADERS);
        }
        

        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        try
        {
            // Decorates the screen by walking three parents up from the list to set a background.
            // It then inserts a full-size image as child 0 of the next parent so the image draws
            // behind it. Any failure in this layout walk, such as a null parent or a failed cast,
            // is caught and logged, and the screen is left undecorated.
            View listView = findViewById(android.R.id.list);
            if (listView != null)
            {
                ViewGroup group = (ViewGroup) listView.getParent().getParent().getParent();
                    if (group != null)
                    {
                        group.setBackgroundResource(R.drawable.component_bg_mainbg);
                        ViewGroup view = (ViewGroup) group.getParent();
                        if (view != null)
                        {
                            ImageView iv = new ImageView(getBaseContext());
                            iv.setImageResource(R.drawable.func1_bg_menu);
                            iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            view.addView(iv,0);
                        }
                        
                    }
            }
        }
        catch(Exception e)
        {
            Log.e("SettingsActivity", "e: " + e.getMessage());
            e.printStackTrace();
        }
        // Saved state wins over the launch intent, so a recreated instance keeps its original
        // role.
        homeAsBack = false;
        if (savedInstanceState != null)
        {
            homeAsBack = savedInstanceState.getBoolean("avt_home_as_back");
        }
        else
            if (getIntent() != null)
            {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
            {
                homeAsBack = bundle.getBoolean("avt_home_as_back", false);
            }
        }
        // A sub-screen only reads state through a factory without a callback. The main screen
        // binds with this activity as callback, asking for status on recreation or launching the
        // connection with cdnCallback on first creation.
        if (homeAsBack)
        {
            cdnManager = new CdnFactory(this);
        }
        else
        {
            cdnManager = new CdnFactory(this, this);

            if (savedInstanceState != null)
            {
                cdnManager.notifyStatus(79110);
            }
            else
            {
                cdnManager.launchForSwitch(79110, cdnCallback);
            }

            // The helper is set up and disposed at once; it is kept only for that single setup
            // call.
            AnalyticsHelper analytics = new AnalyticsHelper(this, getString(R.string.ga_screen_settings_o110));
            analytics.setup();
            analytics.dispose();
        }
        
        // The logo is replaced with a back arrow, and onOptionsItemSelected maps the home item to
        // onBackPressed.
        ActionBar bar = getActionBar();
        if (bar != null)
        {
            bar.setHomeButtonEnabled(true);
            bar.setDisplayUseLogoEnabled(true);
            bar.setLogo(R.drawable.ic_action_navigation_arrow_back);
        }
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // Runs after the framework has resumed, so dialogs may be committed again from this point.
        stateSaved = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The key under which the framework's saved state holds the header list; onCreate reads it
     * back.
     */
    private static final String EXTRA_HEADERS = ":android:headers";
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Persisted so onPostCreate restores the same role after recreation.
        outState.putBoolean("avt_home_as_back", homeAsBack);

        stateSaved = true;

    }

    /**
     * A null adapter clears the list; any other adapter is swapped for a HeaderAdapter over
     * headers, so the list always reflects the processed header list.
     */
    @Override
    public void setListAdapter(ListAdapter adapter)
    {
        if (adapter == null)
        {
            super.setListAdapter(null);
        }
        else
        {
            headerAdapter = new HeaderAdapter(this, headers);
            super.setListAdapter(headerAdapter);
        }
    }
    

    /**
     * Handles the broadcast-title and quality headers here; all others fall through to the default
     * fragment navigation.
     */
    @Override
    public void onHeaderClick(Header header, int position)
    {
        if (header.id == R.id.header_id_o110_broadcast_title)
        {
            final int state = cdnManager.getSwitchState(79110);
            // The editor opens only for states with an editable title; for -1, 5 and 99 the header
            // does nothing.
            if (state == -1 || state == 99 || state == 5)
            {
                return;
            }

            Intent intent = new Intent(this, EditorTitleActivity.class);
            // The editor gets the cached title for the current state, which may be null, and
            // returns the edited text under the same "editor_key" extra.
            intent.putExtra("editor_key", O110Settings.getInstance(this).getCachedCdnTitle(state));
            startActivityForResult(intent, 20110);
        }
        else
            if (header.id == R.id.header_id_o110_quality)
            {
            // The connection is dropped before the chooser opens; handleCdnChooserResult
            // reconnects on cancel or when a new CDN was picked.
            cdnManager.disconnect();
            startActivityForResult(new Intent(this, CdnChooseActivity.class), 20210);
        }
        else
            {
            super.onHeaderClick(header, position);
        }
    }

    @Override
    protected void onDestroy()
    {
        showProgress(false, 0);
        super.onDestroy();
        // Only the main screen owns the connection opened in onPostCreate; sub-screens never
        // connected.
        if (!homeAsBack)
        {
            cdnManager.disconnect();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 20110 is the title editor and 20210 the CDN chooser; other codes are left to the
        // superclass.
        switch (requestCode)
        {
        case 20110:
        {
            if (resultCode == RESULT_OK)
            {
                saveEditedCdnTitle(data);
            }
            break;
        }
        case 20210:
            handleCdnChooserResult(resultCode, data);
            break;
        }
    }

    /**
     * Requires network. It caches the edited title under the current switch state, sends it with
     * updateCdnSetting2, then refreshes the headers. A RemoteException is printed, but the cached
     * title is still shown.
     */
    private void saveEditedCdnTitle(Intent data)
    {
        if (data == null)
        {
            Log.w("SettingsActivity", "no data, why do you call this...");
            return;
        }

        //check network...
        if (!NetworkUtils.isNetworkConnected(this))
        {
            // The disconnection dialog is shown only when a fragment transaction is still allowed;
            // the early return happens either way.
            if (!isDestroyed() && !isFinishing() && !(stateSaved))
            {
                NetworkDisconnectedDialog.showMessage(getFragmentManager(), getString(R.string.o111_dialog_message_network_disconnected));
            }
            Log.e("SettingsActivity", "no network to update CDN title");
            return;
        }

        final int switchState = cdnManager.getSwitchState(79110);
        
        String title = data.getStringExtra("editor_key");
        if (title == null)
        {
            return;
        }

        // The cache is written before the remote update, so the header shows the new title even if
        // that update throws.
        O110Settings.getInstance(this).putCachedCdnTitle(switchState, title);
        
        try
        {
            cdnManager.updateCdnSetting2(1, title);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        refreshHeaders();
    }

    /**
     * A cancelled or empty result relaunches the connection dropped in onHeaderClick. A chooser
     * result is processed only with network available.
     */
    private void handleCdnChooserResult(int resultCode, Intent data)
    {
        if (resultCode != RESULT_OK || data == null)
        {
            cdnManager.launchForSwitch(79110, cdnCallback);
            return;
        }

        if (!NetworkUtils.isNetworkConnected(this))
        {
            if (!isDestroyed() && !isFinishing() && !stateSaved)
            {
                NetworkDisconnectedDialog.showMessage(getFragmentManager(), getString(R.string.o111_dialog_message_network_disconnected));
            }
            Log.e("SettingsActivity", "no network to get CDN title");
            return;
        }

        // Missing extras give action 0 and CDN ids -1, which reach the default branch and are only
        // logged.
        int action = data.getIntExtra("cdn_action", 0);
        int newCdn = data.getIntExtra("new_cdn", -1);
        int oldCdn = data.getIntExtra("old_cdn", -1);
        switch (action)
        {
        case 10211:
            Log.w("SettingsActivity", "handle sign in but no further action");
            break;
        case 10212:
            Log.w("SettingsActivity", "handle sign out but no further action");
            break;
        case 10213:
            // newCdn -1 means no CDN was chosen, so headers are refreshed from the cache.
            // Otherwise the title is loaded directly when still bound, or after the connection
            // callback fires.
            if (newCdn != -1)
            {
                if (cdnManager.isBound())
                {
                    loadCdnTitle();
                }
                else
                    {
                    cdnManager.launchForSwitch(79110, cdnCallback);
                }
            }
            else{
                refreshHeaders();
            }
                

            // The chooser's data is passed back to whoever started this activity.
            setResult(RESULT_OK, data);
            break;
        default:
            Log.w("SettingsActivity", String.format("action: %d, %d==>%d", action, oldCdn, newCdn));
            break;
        }
    }

    /**
     * Builds its own CdnFactory so it works during onBuildHeaders, before cdnManager exists.
     * Returns "unknown" for state -1, otherwise the name from getCdnName.
     */
    private String getCdnSummary()
    {
        CdnFactory cdnChooseDelegator = new CdnFactory(this);
        final int state = cdnChooseDelegator.getSwitchState(79110);
        String title = "unknown";
        if (state == -1)
            return title;
        title = cdnChooseDelegator.getCdnName(state);
        return title;
    }

    /**
     * Result 321 shows the progress dialog, 200 and 322 hide it, and any other code is ignored.
     */
    @Override
    public void onResult(int result, String msg)
    {
        switch (result)
        {
        case 321:
            showProgress(true, 0);
            break;
        case 200:
        case 322:
            showProgress(false, 0);
            break;
        }
    }

    /**
     * A messageRes of 0 or below leaves the dialog without text; each call in this class passes 0.
     */
    void showProgress(boolean show, int messageRes)
    {
        String message = null;
        if (messageRes > 0)
        {
            message = getString(messageRes);
        }
        showProgressWithMessage(show, message);
    }

    private ProgressDialogFragment progressDialog;
    private void showProgressWithMessage(final boolean show, final String message)
    {

        // Calls made while closing are dropped entirely. After onSaveInstanceState only show
        // requests are dropped.
        if (isFinishing() || isDestroyed() || (show && stateSaved))
        {
            Log.w("SettingsActivity", "avoid update a closing activity");
            return;
        }
        // The dialog work is posted to the UI thread, so worker-thread callers such as
        // loadCdnTitle can use it.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (show)
                {
                    // Only one dialog exists at a time; repeated show calls reuse it. If show
                    // throws, the field stays set and later hide calls still clear it.
                    if (progressDialog == null)
                    {
                        progressDialog = new ProgressDialogFragment(message);
                        try
                        {
                            progressDialog.show(getFragmentManager(), "CdnUpdate");
                        }
                        catch (IllegalStateException e)
                        {
                            Log.e("SettingsActivity", "unable to show dialog");
                        }

                    }
                    // Locking the orientation keeps a rotation from recreating the activity while
                    // a fetch is in progress; the hide branch restores sensor rotation.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                }
                else
                    {
                    if (progressDialog != null)
                    {
                        try
                        {
                            progressDialog.dismissAllowingStateLoss();
                        }
                        catch (NullPointerException error)
                        {
                        }

                        // Cleared so the next show request creates a new dialog.
                        progressDialog = null;
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        });
            
    }

    /**
     * Shows the personalization preferences and writes changes to O110Settings. The ending switch
     * and file entries appear only when the stream-ending feature flag is on.
     */
    public static class PersonalizationPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener
    {
        private AnalyticsHelper analytics;
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_o110_personalization);
            analytics = new AnalyticsHelper(getActivity(), getString(R.string.ga_screen_settings_o110));
            PreferenceGroup category = (PreferenceGroup) getPreferenceScreen().findPreference("pref_personal_display_group");
            final boolean feature = getResources().getBoolean(R.bool.feature_enable_o110_stream_ending);
            /*
             * Personal ending switch
             */
            Preference enableEnding = findPreference("pref_o110_personal_enable_ending");
            // The ending switch gets a listener, or is removed, only when the display group
            // exists; without the group, it stays visible with no listener.
            if (enableEnding != null)
            {
                if (category != null)
                {
                    if (feature)
                    {
                        enableEnding.setOnPreferenceChangeListener(this);
                    }
                    else
                        {
                        category.removePreference(enableEnding);
                    }
                }
            }
            /*
             * Personal ending file
             */
            Preference endingFile = findPreference("pref_o110_personal_ending_file");
            // The file summary is filled in whenever the flag is on, even if the group is missing,
            // and the entry is removed only when both conditions allow it.
            if (endingFile != null)
            {
                if (feature)
                {
                    updateEndingFileSummary();
                }
                else
                    {
                    if (category != null)
                    {
                        category.removePreference(endingFile);
                    }
                }
            }

            Preference inCallMute = findPreference("pref_in_call_mute");
            if (inCallMute != null)
            {
                inCallMute.setOnPreferenceChangeListener(this);
            }
        }

        /**
         * Shows the stored ending file, or a default label when none has been picked.
         */
        private void updateEndingFileSummary()
        {
            O110Settings settings = O110Settings.getInstance(getActivity());
            Preference endingFile = findPreference("pref_o110_personal_ending_file");
            if (endingFile != null)
            {
                String file = settings.getPersonalEndingFile();
                if (file == null)
                {
                    file = getString(R.string.title_preference_personalization_display_personal_ending_default);
                }
                endingFile.setSummary(file);
            }
        }

        /**
         * Returns true so the preference keeps the new value. Values are parsed from toString, so
         * a Boolean true becomes true and anything else becomes false. Other keys return false and
         * their change is rejected.
         */
        @Override
        public boolean onPreferenceChange(Preference pf, Object obj)
        {
            O110Settings settings = O110Settings.getInstance(getActivity());
            String key = pf.getKey();
            if(key.equals("pref_o110_personal_enable_ending"))
            {
                settings.setPersonalEndingEnabled(Boolean.parseBoolean(obj.toString()));
                return true;
            }
            else
                if (key.equals("pref_in_call_mute"))
                {
                    boolean mute = Boolean.parseBoolean(obj.toString());
                    settings.putInCallMute(mute);
                    // Only the in-call mute change is reported to analytics.
                    analytics.sendSettingsClick(R.string.ga_action_settings_personal, R.string.ga_label_settings_personal_in_call_mute);
                    return true;
                }
            return false;
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
        {
            if (preference.getKey().equals("pref_o110_personal_ending_file"))
            {
                pickEndingFile();
                return true;
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onDestroy()
        {
            if (analytics != null)
            {
                analytics.dispose();
            }
            super.onDestroy();
        }

        /**
         * Lets the user pick any openable file through a chooser; the result comes back to this
         * fragment under request 31234. If no app handles the request, a toast is shown instead.
         */
        private void pickEndingFile()
        {
            Log.i("SettingsActivity", "show choice");
            Intent choosePic = new Intent(Intent.ACTION_GET_CONTENT);
            choosePic.setType("*/*");//all file
            choosePic.addCategory(Intent.CATEGORY_OPENABLE);
            try
            {
                startActivityForResult(Intent.createChooser(choosePic, getString(R.string.title_preference_personalization_display_personal_ending)), 31234);
            }
            catch (ActivityNotFoundException ex)
            {
                AvtToast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 31234 && resultCode == Activity.RESULT_OK)
            {
                Uri uri = data.getData();
                // The chosen content Uri is stored as is, then the summary is re-read from
                // settings.
                O110Settings.getInstance(getActivity()).setPersonalEndingFile(uri);
                updateEndingFileSummary();

            }
        }
    }

    /**
     * Runs the inherited video quality screen with its own CdnFactory, reporting to this fragment.
     * It asks for status on attach and disconnects on detach, both only when the switch state is
     * 1.
     */
    public static class VideoQualityPreferenceFragment extends VideoQualityFragment implements CdnResultCallback
    {
        private CdnFactory cdnManager;

        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            this.cdnManager = new CdnFactory(activity, this);
            if (cdnManager.getSwitchState(79110) == 1)
            {
                cdnManager.notifyStatus(79110);
            }
                
        }

        @Override
        public void onDetach()
        {
            if (cdnManager.getSwitchState(79110) == 1)
            {
                cdnManager.disconnect();
            }
            super.onDetach();
        }

        private ProgressDialogFragment progressDialog;
        @Override
        public void onResult(int result, String msg)
        {
            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
            {
                switch (result)
                {
                case 321:
                    // Each 321 result creates and shows a new dialog with no message and replaces
                    // the field.
                    progressDialog = new ProgressDialogFragment();
                    progressDialog.show(getFragmentManager(), "VideoQualityUpdate");
                    break;

                case 322:
                case 200:
                        if (progressDialog != null)
                        {
                        // dismiss is called only while the dialog is still attached to a fragment
                        // manager; the field is cleared either way.
                        if (progressDialog.getFragmentManager() != null)
                        {
                            progressDialog.dismiss();
                        }
                        progressDialog = null;
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }
}
