/*
 * Shows the portal's entry buttons, stores the chosen mode in StreamerApplication, then either
 * drives ServiceScreenStreamer through its AIDL binder or starts the next activity once
 * permissions are in place. onClick sets the mode, asks createLaunchIntent for a target and checks
 * getMissingPermissions before launching. If anything is missing, it opens
 * CheckRuntimePermissionActivity, and onActivityResult re-checks and replays the matching button
 * click. Steps that need the service store a code in pendingAction and bind, and the connection
 * callback runs that step when the binder arrives. createLaunchIntent is static and
 * PortalPageActivity calls it too.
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
import android.util.Log;
import android.view.View;

import com.sollalor.averstreamerapp.AIDLScreenStreamer;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.ServiceScreenStreamer;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.screenstreamer.cdn.CdnFactory;
import com.sollalor.screenstreamer.cdn.MultipleSignInActivity;
import com.sollalor.screenstreamer.pref.AppSettingsActivity;
import com.sollalor.screenstreamer.ui.GameListActivity;
import com.sollalor.screenstreamer.ui.O111IntroActivity;
import com.sollalor.util.AnalyticsHelper;
import com.sollalor.util.WizardHelper;

import java.util.ArrayList;
import java.util.List;

public class PortalActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "PortalActivity";
    /**
     * Null until the binding connects, and set back to null on disconnect and at the end of
     * leaveStreamer; showControlPanel and leaveStreamer test it to decide whether to bind first or
     * act now.
     */
    private AIDLScreenStreamer service;
    /**
     * 0 means nothing waits, 211 runs showControlPanel and 221 runs leaveStreamer; nothing resets
     * it to 0, so any later reconnection reruns the last recorded step.
     */
    private int pendingAction = 0;
    private AnalyticsHelper analytics;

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
        setContentView(R.layout.activity_portal);

        final StreamerApplication application = (StreamerApplication) getApplication();

        // In mode 79111 with isHdrEnabled true the portal UI is skipped for the control panel;
        // buttons stay unwired and analytics stays null, which is why onDestroy checks it before
        // dispose.
        if (application.getAppMode() == 79111 && application.isHdrEnabled()) {
            showControlPanel();
        } else {
            application.setTitle(null);

            final View o110Button = this.findViewById(android.R.id.button1);
            if (o110Button != null) {
                o110Button.setOnClickListener(this);
            }

            final View o111Button = this.findViewById(android.R.id.button2);
            if (o111Button != null) {
                o111Button.setOnClickListener(this);
            }

            // setting button
            final View settingsButton = this.findViewById(R.id.button_setting);
            if (settingsButton != null) {
                settingsButton.setOnClickListener(this);
            }

            // MediaProjection needs Lollipop; show the notice on older devices
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Log.w(TAG, "not support MediaProjection API");
                final View message = this.findViewById(android.R.id.message);
                if (message != null) {
                    message.setVisibility(View.VISIBLE);
                }
            }

            // Posting defers the sign-in migration to a later pass of the current thread's looper
            // instead of running it inside onCreate.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    CdnFactory.migrateSignInData(PortalActivity.this);
                }
            });

            this.analytics = new AnalyticsHelper(this, this.getString(R.string.ga_screen_portal));
            this.analytics.setup();
            this.analytics.changeAppMode(2417);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != this.analytics) {
            this.analytics.dispose();
        }
        // unbindService throws IllegalArgumentException when nothing is bound, for example when no
        // button ever bound or showControlPanel already unbound; the catch turns that into a log
        // line.
        try {
            unbindService(connection);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unbind " + e.getMessage());
        }
    }


    @Override
    public void onClick(View v) {
        final StreamerApplication application = (StreamerApplication) getApplication();
        final Context context = this.getBaseContext();

        Intent anywayIntent;
        // The two streamer buttons break out to the launch block below; settings and unknown ids
        // return early and never reach it.
        switch (v.getId()) {
            case android.R.id.button1: // O110
                application.setAppMode(79110);
                application.setGameListItem(null);
                // With multi-window enabled the service is bound so leaveStreamer (code 221) can
                // call leaveService and stop it once connected; otherwise it is stopped at once.
                // Both ways fall through to the launch block without waiting for the binding.
                if (application.isMultiWindowEnabled()) {
                    pendingAction = 221;
                    bindService(new Intent(this, ServiceScreenStreamer.class), connection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
                } else {
                    stopService(new Intent(context, ServiceScreenStreamer.class));
                    application.setAppMode(79110);
                }
                break;
            case android.R.id.button2: // O111
                application.setAppMode(79111);
                // stop the O110 main service if it is running
                stopService(WizardHelper.getO110MainServiceIntent(this));

                // Before Lollipop the intro screen is started under CUSTOM_INTENT, which
                // onActivityResult does not handle. From Lollipop on, an already chosen game list
                // item starts the service and shows its control panel in place of launching an
                // activity.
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
                break;
            case R.id.button_setting:
                // switch to setting mode
                application.setAppMode(2417);
                anywayIntent = new Intent(context, AppSettingsActivity.class);
                startActivityForResult(anywayIntent, SETTING_INTENT);
                return;
            default:
                return;
        }

        // A null intent ends the click here. For mode 79110 the permission check covers the
        // camera, and for 79111 it covers drawing over apps on M and later. Only an empty result
        // launches and finishes this activity.
        final Intent i = createLaunchIntent(application, context);
        if (null != i) {
            this.analytics.changeAppMode(application.getAppMode());
            final List<String> missingPermissions = this.getMissingPermissions(application.getAppMode() == 79110, application.getAppMode() == 79111);
            if (missingPermissions.isEmpty()) {
                Log.d(TAG, "ya! let's go!!");
                startActivity(i);
                this.finish();
            } else {
                Log.w(TAG, "not enough permission...");
                // Passing null adds no "permissions" extra, so the permission screen chooses what
                // to ask; its result returns under request code 1011.
                requestPermissions(null);
            }
        }
    }

    /**
     * Returns a sign-in intent to MultipleSignInActivity whenever getSwitchState reports -1 for
     * the current mode. Otherwise mode 79110 gets the O110 main activity, and 79111 gets
     * GameListActivity, O111IntroActivity before Lollipop, or null when a game list item is
     * already set. Any other mode gives null. Example: mode 79111 on API 21 with an item set and a
     * switch state of 0 returns null.
     */
    static Intent createLaunchIntent(StreamerApplication application, Context context) {
        Intent i = null;
        final CdnFactory factory = new CdnFactory(context);
        if (factory.getSwitchState(application.getAppMode()) != -1) {
            switch (application.getAppMode()) {
                case 79110:
                    i = WizardHelper.getO110MainActivityIntent(context, null);
                    // NEW_TASK together with CLEAR_TASK starts the main activity in a fresh task,
                    // clearing the task that holds the portal.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    break;

                case 79111:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (application.getGameListItem() != null) {
                            Log.w(TAG, "we should show control panel");
                            return null;
                        } else {
                            i = new Intent(context, GameListActivity.class);
                        }
                    } else {
                        i = new Intent(context, O111IntroActivity.class);
                    }
                    break;
            }
        } else {
            i = new Intent(context, MultipleSignInActivity.class);
        }
        return i;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied on every resume so the status bar and action bar are hidden again whenever the
        // activity returns to the front.
        View decorView = getWindow().getDecorView(); // hide status bar
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * With no binder, it records code 211 and binds, and the connection callback calls it again.
     * With a binder, it shows the full-screen window, calls unfocusWindow(806), unbinds and
     * finishes. A RemoteException returns early, leaving the binding open and the activity
     * running.
     */
    private void showControlPanel() {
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
     * With no binder, it records code 221 and binds first. Once bound, it calls leaveService,
     * unbinds, stops the service and puts the app back in mode 79110. A RemoteException returns
     * before any of that cleanup.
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
            // Cleared by hand because unbindService does not deliver onServiceDisconnected, which
            // the platform sends only when the service's process goes away.
            service = null;
            stopService(new Intent(context, ServiceScreenStreamer.class));
            ((StreamerApplication) getApplication()).setAppMode(79110);
        }
    }

    /**
     * Request codes for the settings and intro screens; the permission screen uses 1011 directly,
     * the only code onActivityResult acts on.
     */
    private static final int SETTING_INTENT = 1001;
    private static final int CUSTOM_INTENT = 1002;

    /**
     * Returns display strings, not permission names. Storage, microphone and phone state are
     * checked in every call, the camera only when isO110 is true, and overlay drawing only when
     * isO111 is true on M and later. Example: O111 on API 23 with only the overlay denied gives
     * one item, permission_draw_on_apps. An empty list lets the caller launch.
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
                    final View buttonToClick = this.findViewById(isO110 ? android.R.id.button1 : android.R.id.button2);
                    if (buttonToClick != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                buttonToClick.performClick();
                            }
                        });
                    }
                } else {
                    Log.w(TAG, "still no permission... what to do");
                    // With camera and microphone missing, the message is the rationale text, a
                    // blank line, " - " plus the camera string, " - " plus the mic string, and a
                    // trailing newline. Positive asks again, and negative finishes the activity.
                    String message = this.getString(R.string.permission_required_rationales) + "\n";
                    for (String missingItem : missingPermissions) {
                        message += "\n - " + missingItem;
                    }
                    message += "\n";
                    new CheckRuntimePermissionActivity.RationaleDialog(this, message, new CheckRuntimePermissionActivity.RationaleDialog.RationaleCallback() {
                        @Override
                        public void onPositive() {
                            PortalActivity.this.requestPermissions(null);
                        }

                        @Override
                        public void onNegative() {
                            PortalActivity.this.finish();
                        }
                    }).show(getFragmentManager(), "showRequestRationale");
                }
                break;
        }
    }
}
