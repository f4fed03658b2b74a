/*
 * Signs a YouTube account into slot 1 of the streamer's CDN settings and reports each sign-in
 * state to the host activity, which must implement CdnResultCallback. BaseYouTubeFragment2 runs
 * the OAuth flow and calls the overridden token hooks. Once a valid token arrives, loadAccountInfo
 * works on a background thread: it reads the first persistent live broadcast title and the channel
 * title, stores them, and reports success. A 403 "liveStreamingNotEnabled" error opens a dialog
 * that cannot be dismissed, and both of its buttons sign the user out. Results of launched intents
 * come back through onActivityResult, which reloads the account or clears stored state.
 */
package com.sollalor.screenstreamer.cdn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.sollalor.averstreamerapp.O110Settings;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.libs.YouTubeLibs.BaseYouTubeFragment2;
import com.sollalor.libs.YouTubeLibs.HttpErrorException;
import com.sollalor.libs.YouTubeLibs.YouTube;
import com.sollalor.libs.YouTubeLibs.YouTubeAPI;
import com.sollalor.libs.YouTubeLibs.YouTubeOAuth2;
import com.sollalor.libs.YouTubeLibs.YouTubeToken;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.util.AvtToast;
import com.sollalor.util.GoogleUtils;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;

import java.io.IOException;
import java.lang.ref.WeakReference;

import net.openid.appauth.AuthState;

/**
 * Implements LoginActions so the host can call startLogin and logout, and overrides the token
 * hooks of BaseYouTubeFragment2 to react to OAuth results.
 */
public class YouTubeFragment extends BaseYouTubeFragment2 implements LoginActions {

    private static final String TAG = "YouTubeFragment";

    /**
     * Launched only for a user-recoverable auth error. onActivityResult does not test for it by
     * value; it falls into the branch that handles every request code other than
     * REQUEST_ENABLE_YOUTUBE_LIVE.
     */
    private final static int REQUEST_AUTHORIZATION = 5202;

    /**
     * Matched explicitly in onActivityResult, which reloads account info whatever the result code
     * is.
     */
    private final static int REQUEST_ENABLE_YOUTUBE_LIVE = 5204;

    /**
     * Set in onAttach and cleared in onDetach. Background threads may finish after detach, so
     * every caller checks it for null and calls it on the UI thread.
     */
    private CdnResultCallback stateListener;

    /**
     * Created in onAttach. Every read and write in this class uses slot index 1.
     */
    private CdnFactory cdnPrefs;

    /**
     * Set when the recoverable-auth intent is launched, and cleared on any activity result for a
     * request other than the live-enable request.
     */
    private boolean recoveryPending = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast at attach when the host is of the wrong type. Without this check, the later
        // callbacks would have no listener.
        if (!(activity instanceof CdnResultCallback)) {
            throw new RuntimeException("You MUST implement CdnStateChangeListener for Fragment");
        }

        stateListener = (CdnResultCallback) activity;
        cdnPrefs = new CdnFactory(activity);
    }

    @Override
    public void onDetach() {
        stateListener = null;
        super.onDetach();
    }

    @Override
    protected int getToolbarColor() {
        // Chooses the toolbar color from the application's mode value. Two modes share the o110
        // color, and any mode not listed falls back to the base class color.
        switch (((StreamerApplication) getActivity().getApplication()).getAppMode()) {
            case 79110:
            case 6667310:
                return ContextCompat.getColor(getActivity(), R.color.primary_o110);

            case 79111:
                return ContextCompat.getColor(getActivity(), R.color.primary_o111);

            case 2417:
                return ContextCompat.getColor(getActivity(), R.color.primary_app);

            default:
                return super.getToolbarColor();
        }
    }

    @Override
    protected String getLoginHint() {
        // Formats the CDN name stored for slot 1 into the sign-in title string.
        return getString(R.string.cdn_sign_in_title, cdnPrefs.getCdnName(1));
    }

    @Override
    public void startLogin() {
        // A Handler created with no arguments binds to the calling thread's Looper, so this must
        // be called from a thread that has one. startAuth then runs 300 ms later.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                startAuth();
            }
        }, 300);
    }

    @Override
    public void logout() {
        removeAuth();
    }

    @Override
    protected YouTubeOAuth2 getOAuth2() {
        return CdnYouTubeFragment.createOAuth2(getActivity());
    }

    @Override
    protected void onTokenGot(AuthState authState) {
        // The expiration time may be null. It is then treated as 0 before the token validity
        // check.
        long expireTime;
        if (authState.getAccessTokenExpirationTime() != null)
            expireTime = authState.getAccessTokenExpirationTime();
        else
            expireTime = 0L;

        // Loads account info only when the token is valid and slot 1 is not yet authorized, so
        // repeated token callbacks after sign-in do not fetch again.
        if (YouTubeAPI.isTokenValid(new YouTubeToken(authState.getAccessToken(), expireTime, authState.getRefreshToken()))
                && !cdnPrefs.isAuthorized(1)) {
            loadAccountInfo();
        }
    }

    @Override
    protected void onTokenFailed(Exception e) {
        // Does nothing once the fragment is detached. Otherwise it clears both names and the
        // cached titles, then reports 401 with "1" on the UI thread.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        CdnFactory cdnFactory = new CdnFactory(activity);
        cdnFactory.setDisplayName(1, null);
        cdnFactory.setUserName(1, null);
        saveCachedCdnTitle(null);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onResult(401, String.valueOf(1));
                }
            }
        });
    }

    @Override
    protected void onTokenDeleted(AuthState authState) {
        // Reports 304 for slot 1 but leaves the stored names in place; clearCdnState is the path
        // that clears the user name.
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onResult(304, String.valueOf(1));
                }
            }
        });
    }

    /**
     * Fetch current logged in user's name asynchronously
     */
    private void loadAccountInfo() {

        // The activity is captured before the thread starts. A null token goes to
        // handleRequestLiveException, and because "no token" does not start with "403", that ends
        // in a toast and a logout.
        final Activity activity = getActivity();

        new Thread(new Runnable() {
            @Override
            public void run() {
                YouTubeToken token = YouTubeAPI.getToken(activity);
                if (token == null) {
                    handleRequestLiveException(new IOException("no token"));
                    return;
                }

                try {
                    YouTube youtube = new YouTube(YouTubeAPI.JSON_FACTORY, token);

                    int retryCount = 0;
                    // Makes up to three requests for the user's persistent broadcast and stops at
                    // the first non-empty list. If all three come back empty, the cached title is
                    // left unchanged and the channel is still fetched.
                    while (retryCount < 3) {
                        YouTube.LiveBroadcasts.List broadcastRequest = youtube.liveBroadcasts()
                                .list("id,status,contentDetails,snippet")
                                .setBroadcastType("persistent");
                        broadcastRequest.setMine(true);

                        LiveBroadcastListResponse broadcastResponse = broadcastRequest.execute();
                        if (broadcastResponse != null && broadcastResponse.getItems().size() > 0) {
                            // this is the broadcast title, not the channel title
                            LiveBroadcast broadcast = broadcastResponse.getItems().get(0);
                            if (broadcast != null && broadcast.getSnippet() != null) {
                                saveCachedCdnTitle(broadcast.getSnippet().getTitle());
                            }
                            break;
                        } else {
                            Log.w(TAG, "no broadcast upcoming");
                            retryCount++;
                        }
                    }

                    // Runs synchronously on this worker thread. fetchChannel catches its own
                    // errors and returns null, and that null is turned into an HttpErrorException
                    // for the handler below.
                    Channel channel = fetchChannel();

                    if (channel == null || channel.getSnippet() == null) {
                        Log.w(TAG, "no user name???");
                        throw new HttpErrorException("unable to get user name");
                    }

                    // The channel title serves as both user name and display name. onSignedIn then
                    // reports 302 and starts one more channel fetch.
                    cdnPrefs.setUserName(1, channel.getSnippet().getTitle());
                    cdnPrefs.setDisplayName(1, channel.getSnippet().getTitle());
                    onSignedIn();
                } catch (UserRecoverableAuthIOException e) {
                    recoveryPending = true;
                    Log.w(TAG, "Start the user recoverable action for requestLiveEvents");
                    final Intent intent = e.getIntent();
                    Activity host = getActivity();
                    if (host != null) {
                        host.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startActivityForResult(intent, REQUEST_AUTHORIZATION);
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    handleRequestLiveException(e);
                } catch (HttpErrorException e) {
                    e.printStackTrace();
                    Log.e(TAG, "HttpErrorException: " + e.getMessage());
                    // Only error code 403 with the reason "liveStreamingNotEnabled" opens the
                    // enable dialog. Every other HTTP error shows a toast and signs out.
                    if (e.getErrorCode() == 403 && e.getDetailReason().equals("liveStreamingNotEnabled")) {
                        showEnableLiveDialog();
                    } else {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AvtToast.makeText(getActivity(), R.string.toast_platform_error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        logout();
                    }
                }
            }
        }).start();
    }

    /**
     * Writes the same title to both settings stores, each under its own mode key, and a null value
     * clears them. Exceptions are logged and swallowed so the sign-in thread keeps going.
     */
    private void saveCachedCdnTitle(String cachedCdnTitle) {
        try {
            Context context = getActivity();
            if (context != null) {
                O110Settings.getInstance(context).putCachedCdnTitle(79110, cachedCdnTitle);
                O111Settings.getInstance(context).putCachedCdnTitle(79111, cachedCdnTitle);
            }
        } catch (Exception e) {
            Log.e(TAG, "saveCachedCdnTitle: " + e.getMessage());
        }
    }

    /**
     * 顯示開啟im窗口的dialog，這個dialog不能取消
     */
    private void showEnableLiveDialog() {
        // Locks the orientation while the dialog is up, and cancelEnableLive restores sensor
        // orientation. The dialog is posted to the UI thread because this method is called from
        // worker threads.
        if (getActivity() != null && getFragmentManager() != null) {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            final YouTubeFragment fragment = this;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EnableLiveDialog.newInstance(fragment)
                            .show(getFragmentManager(), "EnableLiveDialog");
                }
            });
        } else {
            Log.e(TAG, "unable to show dialog");
        }
    }

    /**
     * Both dialog buttons first sign out and report 401. The positive button then opens the
     * enabling intent, and its result reruns loadAccountInfo.
     */
    private void requestLiveStreamingEnable() {
        cancelEnableLive();
        startActivityForResult(GoogleUtils.requestLiveStreamingEnable(getActivity()),
                REQUEST_ENABLE_YOUTUBE_LIVE);
    }

    private void cancelEnableLive() {
        logout();
        if (stateListener != null) {
            stateListener.onResult(401, String.valueOf(1));
        }
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    private void handleRequestLiveException(IOException exception) {
        // Show an error message. Depending on the error, this may be recoverable.
        String errorMessage = exception.getMessage();
        Log.e(TAG, "handleRequestLiveException: " + errorMessage);
        // Matches on the exception text. For example, "403 ... liveStreamingNotEnabled" opens the
        // dialog, while "no token" or a null message shows a toast and signs out.
        if (errorMessage != null && errorMessage.startsWith("403") && errorMessage.contains("liveStreamingNotEnabled")) {
            showEnableLiveDialog();
        } else {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AvtToast.makeText(getActivity(), R.string.toast_platform_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            logout();
        }
    }

    /**
     * Reports 302 for slot 1 on the UI thread, then refreshes the channel in the background.
     */
    private void onSignedIn() {
        Log.v(TAG, "on OAuth2 sign in");

        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onResult(302, String.valueOf(1));
                }
            }
        });
        fetchChannelAsync();
    }

    /**
     * Clears only the user name and the cached titles, leaving the display name, then reports 304.
     */
    private void clearCdnState() {
        cdnPrefs.setUserName(1, null);
        saveCachedCdnTitle(null);

        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onResult(304, String.valueOf(1));
                }
            }
        });
    }

    /**
     * The returned channel is discarded; fetchChannel only logs failures.
     */
    private void fetchChannelAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchChannel();
            }
        }).start();
    }

    /**
     * Returns the first channel owned by the token's account. It returns null when there is no
     * token, when three responses come back empty, or after a logged IOException or
     * HttpErrorException.
     */
    private Channel fetchChannel() {
        Activity activity = getActivity();

        Channel channelItem = null;

        try {
            YouTubeToken token = YouTubeAPI.getToken(activity);
            if (token == null) {
                return null;
            }

            YouTube youtube = new YouTube(YouTubeAPI.JSON_FACTORY, token);

            YouTube.Channels.List request = youtube.channels().list("id,snippet");
            request.setMine(true);

            // ask for the channel information up to 3 times
            int retryCount = 0;
            // The same request object is executed again on each attempt. If all three attempts are
            // empty, channelItem stays null.
            while (retryCount < 3) {
                ChannelListResponse channelListResponse = request.execute();

                if (channelListResponse != null && channelListResponse.getItems() != null
                        && channelListResponse.getItems().size() > 0) {
                    channelItem = channelListResponse.getItems().get(0);
                    String channelTitle = channelItem.getSnippet().getTitle();
                    break;
                } else {
                    retryCount++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "IOException: " + e.getMessage());
        } catch (HttpErrorException e) {
            e.printStackTrace();
            Log.e(TAG, "HttpErrorException: " + e.getDetailReason());
        }

        return channelItem;
    }

    /**
     * Holds the fragment through a WeakReference so the dialog does not keep it alive. The
     * constructor takes an argument, which is why ValidFragment is suppressed.
     */
    @SuppressLint("ValidFragment")
    public static class EnableLiveDialog extends DialogFragment implements DialogInterface.OnClickListener {

        final WeakReference<YouTubeFragment> fragmentRef;

        public EnableLiveDialog(YouTubeFragment fragment) {
            fragmentRef = new WeakReference<YouTubeFragment>(fragment);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // setCancelable(false) blocks back-button dismissal, so the user must choose one of
            // the two buttons.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.text_enable_youtube_dialog_title)
                    .setMessage(R.string.text_enable_youtube_dialog_description)
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, this)
                    .setPositiveButton(R.string.text_enable_youtube_dialog_go, this)
                    .create();
        }

        public static EnableLiveDialog newInstance(YouTubeFragment fragment) {
            return new EnableLiveDialog(fragment);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The positive button goes to requestLiveStreamingEnable and the negative button to
            // cancelEnableLive. No neutral button is set, so no other value arrives here.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    fragmentRef.get().requestLiveStreamingEnable();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    fragmentRef.get().cancelEnableLive();
                    break;
            }
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            // Commits with state loss allowed, so a show posted from a background thread after the
            // activity saved its state does not throw IllegalStateException.
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The live-enable result always reloads. Any other request code is treated as the
        // auth-recovery result and branches on resultCode.
        if (requestCode == REQUEST_ENABLE_YOUTUBE_LIVE) {
            // 退回時重新讀取broadcast
            loadAccountInfo();
        } else {
            recoveryPending = false;
            if (resultCode == Activity.RESULT_OK) {
                // 通過youtube帳號存取youtube
                loadAccountInfo();
            } else {
                clearCdnState();
            }
        }
    }

    @Override
    protected PendingIntent getCompletionPendingIntent() {
        // Gives the base class a PendingIntent that opens YouTubeTokenActivity, using request code
        // 0 and no flags.
        return PendingIntent.getActivity(getActivity(), 0, new Intent(getActivity(), YouTubeTokenActivity.class), 0);
    }
}
