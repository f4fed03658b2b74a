/*
 * Offers the same entry flows as PortalActivity, laid out as pages in a horizontally snapping
 * RecyclerView whose adapter repeats three entry types over a huge item count. Tapping a page
 * calls launchMainActivity, launchO111 or openO110Wizard. The first two set the mode, get an
 * intent from PortalActivity.createLaunchIntent and check permissions. After the permission
 * screen, onActivityResult calls the matching entry method again directly. Steps that need
 * ServiceScreenStreamer use pendingAction and the shared connection: 211 shows the control panel,
 * 221 leaves the streamer and 231 resumes launchMainActivity.
 */
package com.sollalor.camerastreamer;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PagerSnapHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollalor.averstreamerapp.AIDLScreenStreamer;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.ServiceScreenStreamer;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.screenstreamer.pref.AppSettingsActivity;
import com.sollalor.screenstreamer.ui.O111IntroActivity;
import com.sollalor.util.WizardHelper;

import java.util.ArrayList;
import java.util.List;

public class PortalPageActivity extends Activity {

    /**
     * Same tag as PortalActivity, so log lines from both activities look alike.
     */
    private static final String TAG = "PortalActivity";
    private AIDLScreenStreamer service;
    /**
     * Codes 211, 221 and 231 name the step the connection callback runs next; none of the steps
     * resets it to 0.
     */
    private int pendingAction = 0;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder b) {
            service = AIDLScreenStreamer.Stub.asInterface(b);
            // run the action that was waiting for the service binding
            switch (pendingAction) {
                case 0:
                    break;
                case 211:
                    showControlPanel();
                    break;
                case 221:
                    leaveStreamer();
                    break;
                case 231:
                    launchMainActivity();
                    break;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portal_page);

        final StreamerApplication application = ((StreamerApplication) getApplication());

        // In mode 79111 with isHdrEnabled true the pager and settings button are never set up, and
        // the control panel is shown instead.
        if (application.getAppMode() == 79111 && application.isHdrEnabled()) {
            showControlPanel();
        } else {
            final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            if (null != recyclerView) {
                // A horizontal LinearLayoutManager with a PagerSnapHelper stops each fling on a
                // single page.
                final LinearLayoutManager layout = new LinearLayoutManager(this);
                layout.setOrientation(LinearLayoutManager.HORIZONTAL);
                recyclerView.setLayoutManager(layout);
                final PagerSnapHelper snapHelper = new PagerSnapHelper();
                snapHelper.attachToRecyclerView(recyclerView);
                recyclerView.setAdapter(new PortalAdapter());
                // Posted so the jump runs after onCreate has returned. Position 1073741822 maps to
                // itemTypes[1073741822 % 3], which is itemTypes[2], so the first page is the
                // 6685110 entry.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // start far inside the endless list so it can be paged both ways
                        recyclerView.scrollToPosition(1073741822);
                    }
                });
            }

            final View settingsButton = this.findViewById(R.id.button_setting);
            if (null != settingsButton) {
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSettings();
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        View decorView = getWindow().getDecorView(); // hide status bar
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The catch covers the case where nothing is bound, for example after leaveStreamer or
            // showControlPanel already unbound.
            unbindService(connection);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unbind " + e.getMessage());
        }
    }

    /**
     * When unbound it binds first and runs again once connected. The launch below goes on without
     * waiting for the service to stop.
     */
    private void launchMainActivity() {
        if (null == service) {
            Log.w(TAG, "waiting service connected");
            pendingAction = 231;
            bindService(new Intent(this, ServiceScreenStreamer.class), connection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            return;
        }
        // With a binder present, leaveStreamer calls leaveService, unbinds, nulls service and
        // stops the service in this same call. If permissions are then missing and later granted,
        // the next call finds service null, binds under code 231 and repeats this step once
        // connected.
        leaveStreamer();

        final StreamerApplication application = (StreamerApplication) getApplication();
        application.setAppMode(79110);
        application.setGameListItem(null);
        // leaveStreamer has already set mode 79110; clearing the game list item here as well means
        // createLaunchIntent takes its 79110 branch unless the switch state is -1.
        Intent i = PortalActivity.createLaunchIntent(application, this.getBaseContext());

        if (null != i) {
            // true, false: the camera is checked and the overlay permission is not.
            final List<String> missingPermissions = this.getMissingPermissions(true, false);
            if (missingPermissions.isEmpty()) {
                Log.d(TAG, "ya! let's go!!");
                startActivity(i);
                this.finish();
            } else {
                Log.w(TAG, "not enough permission...");
                requestPermissions(null);
            }
        }
    }

    /**
     * Follows PortalActivity's second-button path: it sets mode 79111 and stops the O110 main
     * service. Before Lollipop it opens the intro, and with a chosen game item it shows the
     * control panel. Only with neither does it reach the launch and permission check.
     */
    private void launchO111() {
        final StreamerApplication application = (StreamerApplication) getApplication();
        final Context context = this.getBaseContext();

        Intent anywayIntent;
        application.setAppMode(79111);
        // stop the O110 main service if it is running
        stopService(WizardHelper.getO110MainServiceIntent(context));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            anywayIntent = new Intent(context, O111IntroActivity.class);
            startActivityForResult(anywayIntent, CUSTOM_INTENT);
            return;
        } else {
            if (application.getGameListItem() != null) {
                startService(new Intent(context, ServiceScreenStreamer.class));
                showControlPanel();
                return;
            }
        }

        Intent i = PortalActivity.createLaunchIntent(application, this.getBaseContext());
        if (null != i) {
            final List<String> missingPermissions = this.getMissingPermissions(false, true);
            if (missingPermissions.isEmpty()) {
                Log.d(TAG, "ya! let's go!!");
                startActivity(i);
                this.finish();
            } else {
                Log.w(TAG, "not enough permission...");
                requestPermissions(null);
            }
        }
    }

    private static final int SETTING_INTENT = 1001;
    private static final int CUSTOM_INTENT = 1002;

    /**
     * Sets mode 2417 before opening settings; onActivityResult acts only on 1011, so nothing runs
     * when settings returns.
     */
    private void openSettings() {
        ((StreamerApplication) getApplication()).setAppMode(2417);
        Intent anywayIntent = new Intent(this.getBaseContext(), AppSettingsActivity.class);
        startActivityForResult(anywayIntent, SETTING_INTENT);
    }

    /**
     * Unlike the other entries, this one starts its activity with no permission check and no
     * createLaunchIntent, then finishes.
     */
    private void openO110Wizard() {
        ((StreamerApplication) getApplication()).setAppMode(79110);
        startActivity(WizardHelper.getBu110MainActivityIntent(this));
        this.finish();
    }

    /**
     * Binds under code 211 when no binder exists and is called again from the connection callback.
     * Once bound, it shows the full-screen window, unfocuses 806, unbinds and finishes. On
     * RemoteException it stays bound and open.
     */
    private void showControlPanel() {
        Log.d(TAG, "directly show O111 Control Panel");
        if (null == service) {
            Log.w(TAG, "waiting service connected");
            pendingAction = 211;
            bindService(new Intent(this, ServiceScreenStreamer.class), connection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            try {
                service.showFullScreenWindow();
                service.unfocusWindow(806);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "show fullscreen: " + e.getMessage());
                return;
            }
            try {
                unbindService(connection);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "unbind " + e.getMessage());
            }
            finish();
        }
    }

    /**
     * Binds under code 221 when needed, then calls leaveService, unbinds, clears service, stops
     * the service and sets mode 79110; a RemoteException skips all of that cleanup.
     */
    private void leaveStreamer() {
        final Context context = this.getBaseContext();
        if (null == service) {
            Log.w(TAG, "waiting service connected");
            pendingAction = 221;
            bindService(new Intent(context, ServiceScreenStreamer.class), connection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            try {
                service.leaveService();
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "show fullscreen: " + e.getMessage());
                return;
            }
            try {
                unbindService(connection);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "unbind " + e.getMessage());
            }
            service = null;
            stopService(new Intent(context, ServiceScreenStreamer.class));
            ((StreamerApplication) getApplication()).setAppMode(79110);
        }
    }

    /**
     * Collects display strings: storage, microphone and phone state on every call, the camera for
     * isO110, and overlay drawing for isO111 on M and later. Example: isO110 with only the camera
     * denied gives one item.
     */
    private List<String> getMissingPermissions(boolean isO110, boolean isO111) {
        final List<String> missingItems = new ArrayList<>();

        if (isO110) {
            if (!hasPermission(Manifest.permission.CAMERA)) {
                missingItems.add(this.getString(R.string.permission_camera));
            }
        }

        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            missingItems.add(this.getString(R.string.permission_storage));
        }

        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            missingItems.add(this.getString(R.string.permission_mic));
        }

        if (!hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            missingItems.add(this.getString(R.string.permission_phone));
        }

        if (isO111 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                missingItems.add(this.getString(R.string.permission_draw_on_apps));
            }
        }

        if (missingItems.size() > 0) {
            Log.d(TAG, "need to request permissions");
        }

        return missingItems;
    }

    private boolean hasPermission(String permission) {
        return CheckRuntimePermissionActivity.isPermissionGranted(this, permission);
    }

    private void requestPermissions(String[] permissions) {
        Intent i = new Intent(this, CheckRuntimePermissionActivity.class);
        if (permissions != null) {
            i.putExtra("permissions", permissions);
        }
        startActivityForResult(i, 1011);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1011:
                // check permission again
                int mode = ((StreamerApplication) getApplication()).getAppMode();
                final boolean isO110 = mode == 79110;
                final boolean isO111 = mode == 79111;
                List<String> missingPermissions = this.getMissingPermissions(isO110, isO111);
                if (missingPermissions.isEmpty()) {
                    // Re-running the entry resumes the flow. Mode 79110 runs the main entry, and
                    // mode 79111 runs the O111 entry.
                    if (isO110) {
                        launchMainActivity();
                    } else if (isO111) {
                        launchO111();
                    }
                } else {
                    Log.w(TAG, "still no permission... what to do");
                    // Each missing item goes on its own " - " line under the rationale text.
                    // Positive reopens the permission screen, and negative closes this activity.
                    String message = this.getString(R.string.permission_required_rationales) + "\n";
                    for (String missingItem : missingPermissions) {
                        message += "\n - " + missingItem;
                    }
                    message += "\n";
                    new CheckRuntimePermissionActivity.RationaleDialog(this, message, new CheckRuntimePermissionActivity.RationaleDialog.RationaleCallback() {
                        @Override
                        public void onPositive() {
                            PortalPageActivity.this.requestPermissions(null);
                        }

                        @Override
                        public void onNegative() {
                            PortalPageActivity.this.finish();
                        }
                    }).show(getFragmentManager(), "showRequestRationale");
                }
                break;
        }
    }

    /**
     * All pages inflate the same layout and the view type is not used; a page's entry comes from
     * its position modulo 3. Example: position 4 gives 4 % 3 = 1, the 79111 entry.
     */
    private class PortalAdapter extends RecyclerView.Adapter<PortalViewHolder> {

        private final int[] itemTypes = new int[]{79110, 79111, 6685110};

        @Override
        public PortalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return this.createItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(PortalViewHolder holder, int position) {
            this.bindItem(holder, position);
        }

        public PortalViewHolder createItemView(ViewGroup parent, int viewType) {
            return new PortalViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_portal, parent, false));
        }

        public void bindItem(PortalViewHolder holder, int position) {
            holder.bind(itemTypes[position % itemTypes.length]);
        }

        // endless list: the entries repeat
        @Override
        public int getItemCount() {
            // Integer.MAX_VALUE items let the modulo mapping repeat the three entries in both
            // directions from the starting position.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Each field is looked up inside fake_container, with the platform ids button1, text1, message
     * and text2 reused for the icon and texts.
     */
    private class PortalViewHolder extends RecyclerView.ViewHolder {

        private View container;
        private TextView titleText;
        private TextView messageText;
        private TextView badgeText;
        private ImageView icon;

        PortalViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.fake_container);
            icon = (ImageView) container.findViewById(android.R.id.button1);
            titleText = (TextView) container.findViewById(android.R.id.text1);
            badgeText = (TextView) container.findViewById(android.R.id.message);
            messageText = (TextView) container.findViewById(android.R.id.text2);
        }

        void bind(int appType) {
            // The tag carries the type the listener switches on, and each bind replaces the
            // listener, so a recycled holder acts on the entry it currently shows.
            container.setTag(appType);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch ((Integer) v.getTag()) {
                        case 79110:
                            launchMainActivity();
                            break;
                        case 79111:
                            launchO111();
                            break;
                        case 6685110:
                            openO110Wizard();
                            break;
                    }
                }
            });

            // Only the 79111 entry can show the badge, and only below Lollipop; the last case
            // needs no break.
            switch (appType) {
                case 79110:
                    icon.setImageResource(R.drawable.main_button_function1);
                    titleText.setText(R.string.app_portal_activity_entry_to_o110_title);
                    badgeText.setVisibility(View.INVISIBLE);
                    messageText.setText(R.string.app_portal_activity_entry_to_o110_message);
                    break;
                case 79111:
                    icon.setImageResource(R.drawable.main_button_function2);
                    titleText.setText(R.string.app_portal_activity_entry_to_o111_title);
                    badgeText.setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? View.VISIBLE : View.INVISIBLE);
                    messageText.setText(R.string.app_portal_activity_entry_to_o111_message);
                    break;
                case 6685110:
                    icon.setImageResource(R.drawable.ic_launcher);
                    titleText.setText(R.string.app_name);
                    badgeText.setVisibility(View.INVISIBLE);
                    messageText.setText(R.string.app_name);
            }
        }
    }
}
