/*
 * Forwards a share request from another screen to a chosen target app, then returns to the game
 * when the target is done. On a fresh start it builds an ACTION_SEND text intent from the extras,
 * checks that the target resolves and is exported, and starts it for a result. A Facebook
 * application id in the extras can divert the flow to an in-app post dialog or login fragment. In
 * app mode 79111 it binds ServiceScreenStreamer, and returnToGame relies on that binder; when the
 * binder is missing, pendingRequest and onServiceConnected let the call finish once the service
 * connects.
 */
package com.sollalor.screenstreamer.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.sollalor.averstreamerapp.AIDLScreenStreamer;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.ServiceScreenStreamer;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.screenstreamer.cdn.FacebookLoginFragment;
import com.sollalor.util.GameListItem;
import com.facebook.AccessToken;

public class ShareActivity extends FragmentActivity implements CdnResultCallback {
    private static final String TAG = "ShareActivity";
    /**
     * Used both as the startActivityForResult request code and as the marker in pendingRequest
     * that onServiceConnected checks.
     */
    private static final int REQUEST_SHARE_TO_TARGET_APP = 10201;
    private AIDLScreenStreamer streamerService = null;
    /**
     * -1 means nothing is waiting; only returnToGame sets it, when it has to wait for the service.
     */
    private int pendingRequest = -1;
    /**
     * OR-accumulated because bindService can run both in onCreate and in returnToGame; one true
     * result is enough for onDestroy to unbind once.
     */
    private boolean serviceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on a fresh start, so a recreated activity does not bind again or send the
        // share a second time.
        if (savedInstanceState == null) {
            pendingRequest = -1;
            StreamerApplication app = (StreamerApplication) getApplication();
            Log.i(TAG, "onCreate:" + app.getAppMode());
            switch (app.getAppMode()) {
                case 79111: {
                    serviceBound |= bindService(new Intent(this, ServiceScreenStreamer.class), serviceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
                    break;
                }
            }
            if (getIntent() != null && getIntent().getExtras() != null) {
                Bundle extras = getIntent().getExtras();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                String packageName = extras.getString("package");
                // "name" is an activity class inside the package; when present setComponent
                // targets that exact activity, otherwise setPackage leaves the choice of activity
                // to the system within that package.
                String appName = extras.getString("name", null);
                String subject = extras.getString(Intent.EXTRA_SUBJECT);
                String text = extras.getString(Intent.EXTRA_TEXT);
                if (packageName != null && !packageName.isEmpty()) {
                    shareIntent.setType("text/plain");
                    if (appName != null) {
                        shareIntent.setComponent(new ComponentName(packageName, appName));
                    } else {
                        shareIntent.setPackage(packageName);
                    }
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                    // With the Facebook feature enabled the share is handled in-app and the send
                    // intent is never started; otherwise the app id is forwarded and the text is
                    // replaced by facebook_extra_data.
                    if (extras.containsKey("com.facebook.platform.extra.APPLICATION_ID")) {
                        if (getResources().getBoolean(R.bool.feature_enable_facebook)) {
                            showFacebookShare(extras);
                            return;
                        }
                        shareIntent.putExtra("com.facebook.platform.extra.APPLICATION_ID", extras.getString("com.facebook.platform.extra.APPLICATION_ID"));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, extras.getString("facebook_extra_data"));
                    }

                    // A target that does not resolve, or is not exported, cannot be started from
                    // another app, so the share is dropped instead of letting startActivity throw.
                    ActivityInfo targetInfo = shareIntent.resolveActivityInfo(getPackageManager(), 0);
                    if (targetInfo == null) {
                        Log.w(TAG, "share target not found: " + packageName);
                        return;
                    }
                    if (!targetInfo.exported) {
                        Log.w(TAG, "share target not exported: " + targetInfo.name);
                        return;
                    }

                    Log.i(TAG, "start for result");

                    // The result arrives in onActivityResult under this request code.
                    startActivityForResult(shareIntent, REQUEST_SHARE_TO_TARGET_APP);
                }
            }
        }
    }

    private void showFacebookShare(final Bundle extras) {
        final String extra = extras.getString("facebook_extra_data");
        // A token whose string form contains publish_actions goes straight to the post dialog;
        // otherwise the login fragment is shown, and the dialog opens only when it reports
        // "Success".
        if (AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().toString().contains("publish_actions")) {
            new FacebookPostDialog(this, null, 3, extra).show();
        } else {
            setContentView(R.layout.activity_share);
            FacebookLoginFragment facebookLoginFragment = new FacebookLoginFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container_facebook_share_fragment, facebookLoginFragment);
            transaction.commit();
            facebookLoginFragment.awaitLoginResult(new FacebookLoginFragment.ResultCallback() {
                @Override
                public void onResult(String result) {
                    if (result.equals("Success")) {
                        new FacebookPostDialog(ShareActivity.this, null, 3, extra).show();
                        return;
                    }
                    // Any result other than "Success" abandons the post and goes back to the game.
                    returnToGame();
                }
            });
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected");
            // Clearing the binder makes a later returnToGame take the rebind path instead of
            // calling a disconnected service.
            streamerService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            streamerService = AIDLScreenStreamer.Stub.asInterface(service);
            // Completes a returnToGame that was deferred because the binder was not yet available.
            if (pendingRequest == REQUEST_SHARE_TO_TARGET_APP) {
                returnToGame();
            }
        }
    };

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // serviceBound records a successful bindService call, whether or not the connection
        // has completed.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            streamerService = null;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SHARE_TO_TARGET_APP) {
            StreamerApplication app = (StreamerApplication) getApplication();
            Log.i(TAG, "onActivityResult:" + app.getAppMode());
            // Mode 79110 just closes; 79111 returns to the game; any other mode leaves the
            // activity open.
            switch (app.getAppMode()) {
                case 79110:
                    finish();
                    break;
                case 79111:
                    returnToGame();
                    break;
            }
        }

    }

    /**
     * Brings the game recorded in the application to the front, then asks the service to switch
     * its windows; if no game item or launch intent exists, only the service step runs.
     */
    public void returnToGame() {
        GameListItem item = ((StreamerApplication) getApplication()).getGameListItem();
        if (item != null) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(item.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        }
        if (streamerService != null) {
            try {
                streamerService.showFullScreenWindow();
                streamerService.unfocusWindow(806);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            finish();
        } else {
            // Example: when onCreate did not bind because the mode was not 79111, this binds now,
            // and onServiceConnected sees pendingRequest and calls returnToGame again, which then
            // finishes.
            pendingRequest = REQUEST_SHARE_TO_TARGET_APP;
            serviceBound |= bindService(new Intent(this, ServiceScreenStreamer.class), serviceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
    }

    @Override
    public void onResult(int requestType, String result) {

    }
}
