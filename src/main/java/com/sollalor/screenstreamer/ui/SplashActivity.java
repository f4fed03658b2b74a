/*
 * Startup screen that decides where the app goes next. onCreate checks Google Play services when
 * analytics or interstitial ads are enabled, initializes ads, and posts continueStartup to the
 * handler. With o110 support it sets mode 2417 and, by feature flags, pings the network, reads the
 * published version from Firebase Remote Config (falling back to a Play Store query on a worker
 * thread), or waits the startup animation time. handleVersion may then show an update or mobile
 * network dialog before proceedToNextScreen opens the portal or the wizard. Without o110 support
 * it sets mode 79111 and launches the main activity after the animation delay.
 */
package com.sollalor.screenstreamer.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.sollalor.camerastreamer.PortalActivity;
import com.sollalor.camerastreamer.PortalPageActivity;
import com.sollalor.network.NetworkUtils;
import com.sollalor.screenstreamer.AppSettings;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.store.PlayStoreUtils;
import com.sollalor.store.PlayStoreUtils.StoreVersion;
import com.sollalor.util.WizardHelper;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity implements NetworkPinger.PingResultListener,
        MobileNetworkDialogFragment.MobileNetworkListener,
        NetworkNotOnlineDialogFragment.NetworkNotOnlineListener,
        NewVersionDialogFragment.NewVersionListener {
    /**
     * Returning from Wi-Fi settings with this code runs continueStartup again from the beginning.
     */
    private static final int REQUEST_CHOOSE_OTHER_WIFI = 2101;

    /**
     * Set in continueStartup; checkGooglePlayVersion measures from it so the splash lasts at least
     * the startup animation time.
     */
    private long startTime;
    private StreamerApplication app;
    private FirebaseRemoteConfig remoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.feature_analytics) ||
                getResources().getBoolean(R.bool.feature_enable_interstitial_ad)) {
            // On false the rest of onCreate is skipped; the error dialog, if shown, finishes on
            // cancel or restarts through request code 2001 in onActivityResult.
            boolean playServiceOK = checkPlayService();
            if (!playServiceOK) {
                return;
            }
        } else {
            Log.w(TAG, "don't check google play services");
        }

        app = (StreamerApplication) getApplication();

        MobileAds.initialize(this, getString(R.string.admob_app_id));

        // Posted so continueStartup runs after onCreate returns, and it is skipped if the activity
        // finished in the meantime.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed()) {
                    continueStartup();
                }
            }
        });
    }

    /**
     * Bound to the looper of the thread that constructs the activity, the main thread, so every
     * posted step runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private void continueStartup() {
        startTime = System.currentTimeMillis();

        if (getResources().getBoolean(R.bool.feature_enable_o110_support)) {
            app.setAppMode(2417);
            setContentView(R.layout.activity_splash);

            // With no connection at all, a dialog is shown whose button closes the activity.
            if (NetworkUtils.isNetworkConnected(this)) {
                if (getResources().getBoolean(R.bool.feature_enable_ping_network_is_online)) {
                    // Fires 2000 ms later whether or not the ping has answered; if the activity
                    // has already moved on and finished, showProgress does nothing.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showProgress();
                        }
                    }, 2000);
                    // The answer comes back through onPingResult.
                    new NetworkPinger(this).checkConnectivity();
                } else {
                    if (getResources().getBoolean(R.bool.feature_enable_google_play_new_version_check)) {
                        fetchRemoteConfig();
                    } else {
                        if (NetworkUtils.isMobileNetwork(this)) {
                            Log.w(TAG, "show mobile warning dialog");

                            // The user's choice comes back through onMobileNetworkChosen.
                            new MobileNetworkDialogFragment(this, this)
                                    .show(getFragmentManager(), "MobileWarning");
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing() && !isDestroyed()) {
                                        proceedToNextScreen();
                                    }
                                }
                            }, getResources().getInteger(R.integer.feature_startup_animation));
                        }
                    }
                }
            } else {
                Log.w(TAG, "no network, show dialog and close");
                if (!isDestroyed() && !isFinishing()) {
                    NetworkDisconnectedDialog.showWithListener(getFragmentManager(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, getString(R.string.o111_dialog_message_network_disconnected));
                }
            }
        } else {
            int animTime = getResources().getInteger(R.integer.feature_startup_animation);
            // A negative configured value is clamped to 0 so postDelayed gets no negative delay.
            if (animTime <= 0) {
                animTime = 0;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && !isDestroyed()) {
                        launchMainActivity();
                    }
                }
            }, animTime);
        }
    }

    private void showProgress() {
        // runOnUiThread applies the change at once on the UI thread and posts it otherwise; a
        // layout without android.R.id.progress gives null and nothing is shown.
        final View progress = findViewById(android.R.id.progress);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null && !isFinishing() && !isDestroyed()) {
                    progress.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // return true if Google Play Services available
    // return false if not available and dialog is showing
    private boolean checkPlayService() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (!isDestroyed() && !isFinishing() && api.isUserResolvableError(result)) {
                // Request code 2001 is handled in onActivityResult by restarting this activity
                // with its original intent.
                api.getErrorDialog(this, result, 2001, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).show();
            } else {
                Log.e(TAG, "!isUserRecoverableError");
            }
            // False in both branches, so onCreate stops whether or not a dialog could be shown.
            return false;
        }
        return true;
    }

    protected void onResume() {
        super.onResume();
        // Applied on every resume, hiding the status bar and, when one exists, the action bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    private static final String TAG = "SplashActivity";

    private void checkGooglePlayVersion() {
        showProgress();
        final int animTime = getResources().getInteger(R.integer.feature_startup_animation);
        // The Play Store query is a network call, so it runs on its own thread and posts the
        // result back to the UI thread.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Log.v(TAG, String.format("previous step cost %d ms", System.currentTimeMillis() - startTime));

                long checkStartTime = System.currentTimeMillis();
                final StoreVersion storeVersion = PlayStoreUtils.fetchStoreVersion("com.sollalor.screenstreamer");

                Log.v(TAG, String.format("get version cost %d ms", System.currentTimeMillis() - checkStartTime));

                Log.i(TAG, "Google Play version: " + storeVersion.version);

                long costTime = System.currentTimeMillis() - startTime;
                Log.v(TAG, String.format("total cost %d ms", costTime));
                // Pads the splash to the animation time: with an animation time of 3000 ms and
                // 1200 ms spent since startTime, the thread sleeps 1800 ms.
                if (costTime < animTime) {
                    Log.d(TAG, "wait more!!!");
                    try {
                        Thread.sleep(animTime - costTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Checked before posting and again inside handleVersion, since the activity may
                // close while the thread sleeps.
                if (!isDestroyed() && !isFinishing()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            handleVersion(storeVersion);
                        }
                    });
                }
            }
        }, "CheckGooglePlay");
        thread.start();
    }

    private void handleVersion(StoreVersion storeVersion) {
        if (!isDestroyed() && !isFinishing()) {
            // When no package info is returned no branch runs and the splash stays on screen.
            PackageInfo pi = AppSettings.getPackageInfo2(this);
            if (pi != null) {
                Log.i(TAG, "current version: " + pi.versionName);
                StoreVersion local = new StoreVersion(pi.versionName);
                // Only a jump to major version 2 triggers the update dialog: local 1.x with store
                // 2.x shows it, while local 2.x or store 3.x does not and falls through to the
                // network check.
                if (local.getMajorVersion() < 2 && storeVersion.getMajorVersion() == 2) {
                    Log.w(TAG, "show version 2 update dialog");
                    new NewVersionDialogFragment(this, this).show(getFragmentManager(), "NewVersion");
                } else if (NetworkUtils.isMobileNetwork(this)) {
                    Log.w(TAG, "show mobile warning dialog");

                    new MobileNetworkDialogFragment(this, this)
                            .show(getFragmentManager(), "MobileWarning");
                } else {
                    proceedToNextScreen();
                }
            }
        } else {
            Log.e(TAG, "unable to show dialog");
        }
    }

    private void fetchRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings =
                new FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(false)
                        .build();
        remoteConfig.setConfigSettings(configSettings);

        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        // Fetched values are cached for 3600 seconds; developer mode is set false above, so the
        // zero expiry branch applies only if the settings report it enabled.
        long cacheExpiration = 3600;
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        Log.d(TAG, "cacheExpiration = " + cacheExpiration);

        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Activation makes the fetched values visible to getString; without a
                            // fetched value, google_play_version comes from
                            // remote_config_defaults.
                            remoteConfig.activateFetched();
                            String currentVersion = remoteConfig.getString("google_play_version");
                            Log.v(TAG, "Firebase current version: " + currentVersion);
                            if (!isDestroyed() && !isFinishing()) {
                                handleVersion(new StoreVersion(currentVersion));
                            }
                        } else {
                            Log.w(TAG, "check google play app version directly");
                            // A failed fetch falls back to querying the store directly, which also
                            // pads to the animation time.
                            checkGooglePlayVersion();
                        }
                    }
                });
    }

    private void launchMainActivity() {
        // The mode is set before the intent is built, and the application is passed to
        // WizardHelper with it.
        app.setAppMode(79111);
        startWithTransition(WizardHelper.getO111MainActivityIntent(this, app));
    }

    @Override
    public void onPingResult(boolean isOnline) {
        // An online answer after the activity began finishing does nothing; an offline answer
        // shows the dialog only if the activity is still alive.
        if (!isFinishing() && isOnline) {
            int animTime = getResources().getInteger(R.integer.feature_startup_animation);
            if (animTime <= 0) {
                animTime = 0;
            }
            if (getResources().getBoolean(R.bool.feature_enable_o110_support)) {
                if (getResources().getBoolean(R.bool.feature_enable_google_play_new_version_check)) {
                    fetchRemoteConfig();
                } else {
                    // A daemon Timer runs the task on its own thread; cancelling it inside the
                    // task lets that thread end after this single run.
                    final Timer timer = new Timer(true);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            if (NetworkUtils.isMobileNetwork(getBaseContext())) {
                                Log.w(TAG, "show mobile warning dialog");

                                if (!isDestroyed() && !isFinishing()) {
                                    new MobileNetworkDialogFragment(SplashActivity.this, SplashActivity.this)
                                            .show(getFragmentManager(), "MobileWarning");
                                }
                            } else {
                                if (!isDestroyed() && !isFinishing()) {
                                    proceedToNextScreen();
                                }
                            }
                        }
                    }, animTime);
                }
            } else {
                final Timer timer = new Timer(true);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        if (!isDestroyed() && !isFinishing()) {
                            launchMainActivity();
                        }
                    }
                }, animTime);
            }
        } else if (!isFinishing() && !isDestroyed()) {
            new NetworkNotOnlineDialogFragment(this, this)
                    .show(getFragmentManager(), "NetworkNotOnline");
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK removes the existing task so the splash starts alone.
     */
    public static Intent createRestartIntent(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Passing 0 for both animations around start and finish switches screens without a transition.
     */
    private void startWithTransition(Intent intent) {
        overridePendingTransition(0, 0);   //0 for no animation
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    private void proceedToNextScreen() {
        Intent intent;
        // A finished tour opens the portal page or portal in a cleared task; otherwise the wizard
        // opens so the user can agree to the terms.
        if (AppSettings.getInstance(this).isTourComplete()) {
            if (getResources().getBoolean(R.bool.feature_portal_page)) {
                intent = new Intent(this, PortalPageActivity.class);
            } else {
                intent = new Intent(this, PortalActivity.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent = new Intent(this, WizardActivity.class);
        }
        startWithTransition(intent);
        finish();
    }

    private void openPlayStore() {
        openStoreListing(this, getPackageName());
    }

    /**
     * Tries the store app's market scheme first and, if no activity handles it, opens the web
     * listing for the same package.
     */
    public static void openStoreListing(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivityForResult(intent, REQUEST_CHOOSE_OTHER_WIFI);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHOOSE_OTHER_WIFI:
                if (!isDestroyed() && !isFinishing()) {
                    continueStartup();
                }
                break;
            // Returning from the Play services error dialog restarts with the same intent, which
            // repeats the availability check.
            case 2001:
                startActivity(getIntent());
                finish();
                break;
            // Restarts through createRestartIntent, clearing the task before the splash runs
            // again.
            case 2002:
                startActivity(createRestartIntent(this));
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onMobileNetworkChosen(String choice) {
        // "WIFI" opens Wi-Fi settings, whose return reruns startup; "MOBILE" continues on mobile
        // data; any other value is ignored.
        if (choice.equals("WIFI")) {
            openWifiSettings();
        } else if (choice.equals("MOBILE")) {
            proceedToNextScreen();
        }
    }

    @Override
    public void onUpdateChosen(boolean updateNow) {
        if (updateNow) {
            openPlayStore();
        } else {
            proceedToNextScreen();
        }
    }

    @Override
    public void onNetworkChosen(String choice) {
        // "SURE" continues despite the failed ping; any other choice opens Wi-Fi settings, whose
        // return reruns continueStartup.
        if (choice.equals("SURE")) {
            if (getResources().getBoolean(R.bool.feature_enable_o110_support)) {
                proceedToNextScreen();
            } else {
                launchMainActivity();
            }
        } else {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(intent, REQUEST_CHOOSE_OTHER_WIFI);
        }
    }
}
