package com.sollalor.screenstreamer;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.hardware.camera2.CameraDevice;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import com.sollalor.averstreamerapp.AbstractScreenStreamer;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.screenstreamer.cdn.CdnFactory;
import com.sollalor.util.AnalyticsHelper;
import com.sollalor.util.AvtDevice;
import com.sollalor.util.GameListItem;
import com.sollalor.util.UvcCameraHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Semaphore;
import wei.mark.standout.ui.Window;

/**
 * Floating-window streaming service. It drives the control panel, quick panel and notification,
 * polls the CDN for live counters, and reacts to media projection and key events.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ServiceScreenStreamer extends AbstractScreenStreamer
    implements View.OnClickListener,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        com.sollalor.callback.CdnResultCallback {
    private AudioManager audioManager;
    private UvcCameraHelper uvcCameraHelper;
    private AnalyticsHelper analyticsHelper;
    int cameraWidth;
    int cameraHeight;
    private ImageView cameraToggleView;
    private View cameraContainer;
    private View quickPanelView;
    private RemoteViews notificationViews;
    private Thread counterThread;
    private boolean virtualDisplayPaused;
    private View controlPanel;
    private TextView titleView;
    private Button actionButton;
    private AvtDevice device;

    CdnFactory cdnClient;

    private TextureView previewTexture;
    private CameraDevice cameraDevice;
    private Size previewSize;
    private int lastBroadcastState = 1003;
    private int micMode = 1001;
    private int bcStateCode = 1002;

    int cameraState2 = 0;

    /**
     * Single permit, so only one holder of the camera lock at a time.
     */
    private final Semaphore cameraLock = new Semaphore(1);
    private int connectState = 0;
    private boolean dontShowLarge = false;
    private FrameLayout cameraFrame = null;
    final ArrayList<String> chatMessages = new ArrayList<String>();
    private long startTime = 0L;
    private final ArrayList<String> pendingMessages = new ArrayList<String>();
    private int currentVolumeIcon = volumeIconIds[0];
    private VolumeObserver volumeObserver = null;
    private int lastMicMode = 1001;
    private boolean cameraOpened = false;
    private boolean recording = false;
    String broadcastTitle = "";
    String gameName = "";
    private float lastTouchX = 0.0F;
    private float lastTouchY = 0.0F;
    private float moveThreshold = 10.0F;
    private int appState;
    private long elapsedSeconds;
    private boolean appForeground;
    private int tutorialStep;
    private boolean liveButtonEnabled;
    int notifyCount, likeCount, dislikeCount;
    private View overlayView;

    private static class StreamHandler extends Handler {

        /**
         * Held weakly so queued messages do not keep the service reachable after it is gone.
         */
        private final WeakReference<ServiceScreenStreamer> streamerRef;

        StreamHandler(ServiceScreenStreamer streamer) {
            streamerRef = new WeakReference<ServiceScreenStreamer>(streamer);

        }

        @Override
        public void handleMessage(Message msg) {
            boolean isStreaming = streamerRef.get().isLiveStreaming();
            switch (msg.what) {
                // The unstable warning is shown only while streaming, but message 2012 below
                // clears it in any state, so a warning left over after streaming stops can still
                // be hidden.
                case 2011:
                    if (isStreaming) {
                        streamerRef.get().showNetworkUnstable(true);
                    }
                    break;
                case 2012:
                    streamerRef.get().showNetworkUnstable(false);
                    break;
                case 2021:
                    if (isStreaming) {
                        Log.w("ServiceScreenStreamer", "GO! stop procedure");
                        streamerRef.get().showNetworkDisconnected();
                    }
                    break;
            }
        }
    }

    private class VolumeObserver extends ContentObserver {

        VolumeObserver(Context context, Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // check the microphone when the music volume leaves or reaches zero
            if (lastVolume == 0) {
                lastVolume = current;
                if (current >= 1) {
                    checkMicVolume();
                }
            }

            // This also runs right after the block above has updated lastVolume. A change from 0
            // to 3 lands here with current 3, so checkMicVolume is not called twice.
            if (lastVolume >= 1) {
                lastVolume = current;
                if (current == 0) {
                    checkMicVolume();
                }
            }
        }
    }

    /**
     * Builds the title from the cached CDN title, falling back to the default string. It truncates
     * the title, pushes it to the CDN, caches it, then refreshes the panel on the main thread
     * whatever thread the caller is on.
     */
    private void updateBroadcastTitle() {
        final O111Settings settings = O111Settings.getInstance(getBaseContext());

        Handler mainHandler = new Handler(Looper.getMainLooper());

        StreamerApplication application = (StreamerApplication) getApplication();
        String game = gameName;
        if (application.getGameListItem() != null) {
            GameListItem item = application.getGameListItem();
            // The alias wins unless it is empty.
            game = item.getAliasName().isEmpty() ? item.getName() : item.getAliasName();
        }

        broadcastTitle = settings.getCachedCdnTitle(
                1, getString(R.string.title_youtube_default_broadcast_name, cdnClient.getUserName(1), game));
        if (broadcastTitle == null || broadcastTitle.isEmpty()) {
            broadcastTitle = getString(R.string.title_youtube_default_broadcast_name, cdnClient.getUserName(1), game);
        }

        final int limit = cdnClient.getTitleLengthLimit(1);
        // A limit of 0 or less means no limit. With a limit of 100, a 120-character title keeps
        // its first 100 characters.
        if (limit > 0 && broadcastTitle.length() > limit) {
            broadcastTitle = broadcastTitle.substring(0, limit);
        }

        try {
            cdnClient.setBroadcastTitle(1, broadcastTitle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // The cache is written even when the remote call threw, and it holds the truncated text
        // that the next call will read back.
        settings.putCachedCdnTitle(1, broadcastTitle);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshControlPanel();
            }
        });
    }

    private void clearBroadcastTitle() {
        final O111Settings settings = O111Settings.getInstance(getBaseContext());

        Handler mainHandler = new Handler(Looper.getMainLooper());

        // Resolved now, on the calling thread; only the setEnabled call is posted to the main
        // thread.
        final TextView descriptionView = controlPanel == null? null :
                (TextView) controlPanel.findViewById(R.id.textview_pop_description);

        mainHandler.post(new Runnable(){
            @Override
            public void run(){
                if (descriptionView != null)
                    descriptionView.setEnabled(false);
            }
        });

        // The current title is kept only in state 1003; every other state sends and caches an
        // empty title.
        if (bcStateCode != 1003) {
            broadcastTitle = "";
        }

        try {
            cdnClient.setBroadcastTitle(1, broadcastTitle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        settings.putCachedCdnTitle(5, broadcastTitle);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshControlPanel();
            }
        });
    }

    /**
     * After milli ms on the main looper this hides window id; it does not re-layout it.
     */
    private void postDelayedWindowRefresh(final int id, int milli) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                hideWindow(id);
            }
        }, milli);
    }

    /**
     * Volume keys are checked first, so they are consumed even during the tutorial and never reach
     * the base class.
     */
    @Override
    public boolean onKeyEvent(int id, Window window, KeyEvent event) {
    /*
     * Volume keys are consumed without further handling
     */
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
                || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return true;
        }

        // Tutorial steps 1 to 3 swallow every other key.
        if (tutorialStep >= 1 &&
                tutorialStep <= 3) {
            Log.w("ServiceScreenStreamer", "still in tutorial");
            return true;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (id == 804) {
                focusWindow(806);
            }
            else {
                // An open popup touch is closed first; only when it is already hidden does a key
                // down in window 806 hide that window.
                if (isPopupTouchVisible()) {
                    setPopupTouchVisible(false);
                }
                else if (id == 806) {
                    hideWindow(806);
                    setPopupTouchVisible(false);
                }
            }
        }
        // Key up in 806 keeps focus there and is consumed; every other key event falls through to
        // the base class.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (id == 806) {
                focusWindow(806);
                return true;
            }
        }
        return super.onKeyEvent(id, window, event);
    }

    final void refreshPopupView() {
        // Looked up at call time; if 806 is not open by then, nothing is repopulated.
        final Window popup = getWindow(806);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (popup != null)
                    populateDescription(controlPanel);
            }
        });
    }

    /**
     * Rebuilds the description area of view for the current broadcast state. If the container is
     * missing, nothing is changed.
     */
    private void populateDescription(View view) {
        FrameLayout relative = (FrameLayout) view.findViewById(R.id.relative_insidewindow);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (relative != null) {

            // Cleared on every call so repeated refreshes do not stack inflated layouts.
            relative.removeAllViews();

            switch (bcStateCode) {
                case 1001:
                case 1002:
                case 1004:
                case 1005:
                    // With a root given, inflate attaches to relative and returns relative, so the
                    // lookups below search the whole container.
                    View newViewK = inflater.inflate(R.layout.window_inside_description, relative);
                    TextView textViewJ = (TextView) newViewK.findViewById(R.id.text_fullscreen_description);
                    TextView textViewK = (TextView) newViewK.findViewById(R.id.text_fullscreen_title);
                    if (textViewJ != null)
                        textViewJ.setText(broadcastTitle);
                    if (textViewK != null)
                        textViewK.setText(getChannelTitle());
                    break;
                // Only this state uses the per-CDN live layout and fills in the counters; every
                // other state shows the title and channel title.
                case 1003:
                    TextView textView = (TextView) inflater.inflate(getLiveLayoutRes(), relative, true)
                            .findViewById(R.id.text_fullscreen_description);
                    if (textView != null)
                        textView.setText(broadcastTitle);

                    updateCounterViews();
                    break;
                default:
                    View newView = inflater.inflate(R.layout.window_inside_description, relative);
                    TextView textViewA = (TextView) newView.findViewById(R.id.text_fullscreen_description);
                    TextView textViewB = (TextView) newView.findViewById(R.id.text_fullscreen_title);
                    if (textViewA != null)
                        textViewA.setText(broadcastTitle);
                    if (textViewB != null)
                        textViewB.setText(getChannelTitle());
            }

        }
    }

    // get the specific layout resource for current cdn
    private int getLiveLayoutRes() {

        int typeId = R.layout.user_youtube;

        if (cdnClient != null) {
            // Unlisted values, and a null client, keep the user_youtube default.
            int cdnId = cdnClient.getSwitchState(79111);
            switch (cdnId) {
                case 0:
                    typeId = R.layout.user_twitch;
                    break;
                case 1:
                    typeId = R.layout.user_youtube;
                    break;
                case 5:
                    typeId = R.layout.user_facebook;
                    break;
                case 2:
                case 3:
                    typeId = R.layout.user_livehouse;
                    break;
            }
        }
        return typeId;
    }

    /**
     * Same mapping as getLiveLayoutRes but with one-line layouts; keep the two switches in step.
     */
    private int getLiveOnelineLayoutRes() {

        int typeId = R.layout.user_youtube_oneline;

        if (cdnClient != null) {
            int cdnId = cdnClient.getSwitchState(79111);
            switch (cdnId) {
                case 0:
                    typeId = R.layout.user_twitch_oneline;
                    break;
                case 1:
                    typeId = R.layout.user_youtube_oneline;
                    break;
                case 5:
                    typeId = R.layout.user_facebook_oneline;
                    break;
                case 2:
                case 3:
                    typeId = R.layout.user_livehouse_oneline;
                    break;
            }
        }
        return typeId;
    }

    /**
     * Values 0, 1 and 5 get the broadcast-title prompt. Values 2 and 3, any other value, and a
     * null client get the change-name prompt.
     */
    private int getPopupTitleRes() {

        int titleId = R.string.popup_change_name;

        if (cdnClient != null) {
            int cdnId = cdnClient.getSwitchState(79111);
            switch (cdnId) {
                case 5:
                case 1:
                case 0:
                    titleId = R.string.popup_change_broadcast_title;
                    break;
                case 2:
                case 3:
                    titleId = R.string.popup_change_name;
                    break;
            }
        }
        return titleId;
    }


    private void setSmallIconAlpha(boolean enabled) {
        View view = getWindow(809);
        if (view == null)
            return;

        ImageView icon = (ImageView) quickPanelView.findViewById(R.id.image_small_icon);

        if (icon != null) {
            // 0x78 is 120 of 255, about 47% opacity when disabled.
            icon.setImageAlpha(enabled ? 0xff : 0x78);
        }
    }

    private void setSmallIconState(boolean streaming) {
        View view = getWindow(809);
        if (view == null)
            return;

        ImageView icon = (ImageView) quickPanelView.findViewById(R.id.image_small_icon);
        if (icon != null) {
            icon.setImageResource(streaming ? R.drawable.control_btn_panelicon_streaming
                    : R.drawable.control_btn_panelicon_idle);
        }
    }

    final void onLeaveApp() {

        Log.d("ServiceScreenStreamer", "leave app");
        // Recorded before teardown so code reached during teardown already sees the leave state.
        appState = 102;

        if (isLiveRunning()) {
            handleStreamEnded();
        }

        stopAudioRecorder();
        unregisterHeadsetObserver();

        setOverlayOrientation(-1);

        hideAllWindows();

        stopChatSession();


        analyticsHelper.sendLeaveApp();
        analyticsHelper.changeAppMode(2417);

        setMicrophoneMute(false);
        micMode = 1001;

        // Cleared after removal so a second leave skips removeView.
        if (overlayView != null) {
            final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(overlayView);
            }
            overlayView = null;
        }
        stopForeground();


        StreamerApplication application = (StreamerApplication) getApplication();
        application.setGameListItem(null);


        application.setAppMode(2417);
        // Resetting the tutorial step drops the key-swallowing in onKeyEvent.
        tutorialStep = 0;
        appForeground = false;

        ((StreamerApplication) getApplication()).setMultiWindowEnabled(false);

        if (getResources().getBoolean(R.bool.debug_bc310_socket_test))
            stopListenThread();
    }

    private void hideAllWindows() {

        closeWindow(806);
        closeWindow(809);
        closeWindow(814);
        closeWindow(815);

        closeWindow(813);
        closeWindow(801);

        // The preview stops before windows 821 and 822 close.
        stopCameraPreview();
        closeWindow(821);
        closeWindow(822);
    }

    private void stopChatSession() {
        if (cdnClient.isChatRoomOpen()) {
            // When the flag is set, the chat room is left open and the messages are kept; the
            // session is released in either case.
            if (!getResources().getBoolean(R.bool.feature_enable_chat_room_only_when_streaming)) {
                cdnClient.closeChatRoom();
                chatMessages.clear();
            }
        }

        cdnClient.releaseSession();
    }

    /**
     * Resets the counters and notification, then starts one polling thread. If a thread already
     * exists it is reused, but the reset still happens.
     */
    private void startCounterThread() {

        dislikeCount = 0;
        likeCount = 0;
        notifyCount = 0;
        updateNotification();

        if (counterThread != null) {
            Log.w("ServiceScreenStreamer", "don't start, use old thread");
            return;
        }

        final int cdnId = cdnClient.getSwitchState(79111);
        // Polls every 60000 ms (60 s) for CDN 1 and every 30000 ms (30 s) otherwise.
        final int delay = (cdnId == 1) ? 60000 : 30000;

        counterThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Live state and authorization are rechecked only after each sleep, so stopping
                // can lag by up to one delay. A lost authorization ends the loop.
                while (isLiveRunning()) {
                    if (cdnClient != null && cdnClient.isAuthorized(cdnId)) {

                        int newLikes = likeCount;
                        int newDislikes = dislikeCount;
                        int newCount = notifyCount;
                        Bundle b = cdnClient.getStatusBundle();
                        if (b != null) {
                            // Missing keys keep the previous values. CDN 0 stores followers and
                            // views in the like and dislike fields; other CDNs update viewers
                            // only.
                            newCount = b.getInt("viewers", notifyCount);
                            switch (cdnId) {
                                case 1:
                                    newLikes = b.getInt("likes", likeCount);
                                    newDislikes = b.getInt("dislikes", dislikeCount);
                                    break;
                                case 0:
                                    newLikes = b.getInt("followers", likeCount);
                                    newDislikes = b.getInt("views", dislikeCount);
                                    break;
                            }
                        }
                        Log.v("ServiceScreenStreamer", String.format("%s: %d %d %d (%d) @ %s",
                                cdnClient.getCdnName(cdnId)
                                , newCount
                                , newLikes
                                , newDislikes
                                , elapsedSeconds
                                , Calendar.getInstance().getTime().toString()));

                        // Views and notification are touched only when a value changed.
                        if (newCount != notifyCount || newLikes != likeCount || newDislikes != dislikeCount) {
                            notifyCount = newCount;
                            likeCount = newLikes;
                            dislikeCount = newDislikes;
                            updateNotification();
                            updateCounterViews();
                            showViewerCount(newCount, newLikes, newDislikes);
                        }

                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            // An interrupt only cuts the sleep short; the loop goes on to check
                            // live state again.
                            e.printStackTrace();
                        }
                    }
                    else {
                        Log.w("ServiceScreenStreamer", "stop query");
                        break;
                    }
                }
                Log.v("ServiceScreenStreamer", "live counter update stopped");
                // Cleared on exit so the next startCounterThread creates a fresh thread.
                counterThread = null;
            }
        });

        counterThread.start();
    }

    private void updateCounterViews() {
        // Posted to the main thread because the counter thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                if (controlPanel == null)
                    return;

                TextView countA = (TextView) controlPanel.findViewById(R.id.textView1);
                if (countA != null) countA.setText(String.valueOf(notifyCount));

                TextView countB = (TextView) controlPanel.findViewById(R.id.textView2);
                if (countB != null) countB.setText(String.valueOf(likeCount));

                TextView countC = (TextView) controlPanel.findViewById(R.id.textView3);
                if (countC != null) countC.setText(String.valueOf(dislikeCount));
            }
        });
    }

    // the arguments are icon resources; a value of 0 hides the icon and its text
    private void updateNotificationCounts(int countA, int countB, int countC) {
        if (notificationViews != null) {

            if (countA > 0) {
                notificationViews.setImageViewResource(R.id.icon_viewed, countA);
                notificationViews.setViewVisibility(R.id.icon_viewed, View.VISIBLE);
                notificationViews.setViewVisibility(R.id.text_viewed, View.VISIBLE);
            } else {
                notificationViews.setViewVisibility(R.id.icon_viewed, View.GONE);
                notificationViews.setViewVisibility(R.id.text_viewed, View.GONE);
            }

            if (countB > 0) {
                notificationViews.setImageViewResource(R.id.icon_like, countB);
                notificationViews.setViewVisibility(R.id.icon_like, View.VISIBLE);
                notificationViews.setViewVisibility(R.id.text_like, View.VISIBLE);
            } else {
                notificationViews.setViewVisibility(R.id.icon_like, View.GONE);
                notificationViews.setViewVisibility(R.id.text_like, View.GONE);
            }

            if (countC > 0) {
                notificationViews.setImageViewResource(R.id.icon_dislike, countC);
                notificationViews.setViewVisibility(R.id.icon_dislike, View.VISIBLE);
                notificationViews.setViewVisibility(R.id.text_dislike, View.VISIBLE);
            } else {
                notificationViews.setViewVisibility(R.id.icon_dislike, View.GONE);
                notificationViews.setViewVisibility(R.id.text_dislike, View.GONE);
            }
        }
    }

    private void setNotificationTexts(String a, String b, String c) {
        if (notificationViews != null) {

            // A null argument leaves that text unchanged.
            if (a != null) notificationViews.setTextViewText(R.id.text_viewed, a);
            if (b != null) notificationViews.setTextViewText(R.id.text_like, b);
            if (c != null) notificationViews.setTextViewText(R.id.text_dislike, c);
        }
    }

    private void setNotificationCounts(int countA, int countB, int countC) {
        setNotificationTexts(String.valueOf(countA), String.valueOf(countB), String.valueOf(countC));
    }

    private boolean hasCameraSupport() {

        boolean hasCamera = false;

        PackageManager packageManager = getPackageManager();

        // A UVC camera counts only when the feature flag is set; otherwise only a front camera
        // does.
        if (getBaseContext().getResources().getBoolean(R.bool.feature_uvc_camera_support)) {
            hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) ||
                    isUvcCameraAttached();
        }
        else {
            hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        }

        return hasCamera;
    }

    private void setLiveButtonEnabled(boolean enabled) {

        final Window window = getWindow(806);

        if (window != null) {
            View container = window.findViewById(R.id.frame_live);
            if (container != null) container.setEnabled(enabled);

            View icon = window.findViewById(R.id.image_live);
            if (icon != null)
                icon.setEnabled(enabled);

            // The progress indicator shows while the button is disabled and hides once it is
            // enabled.
            View progress = window.findViewById(R.id.stream_progress_indicator);
            if (progress != null)
                progress.setVisibility(enabled? View.GONE : View.VISIBLE);
        }
        // Stored even when window 806 is not open.
        liveButtonEnabled = enabled;
    }

    private void enableLiveButtonDelayed() {

        setLiveButtonEnabled(false);

        int delay = getResources().getInteger(R.integer.feature_delay_enable_stream_button);
        // A configured 0 or negative delay becomes 1 ms, so re-enabling is always posted rather
        // than run inline.
        delay = Math.max(delay, 1);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                refreshWindow(806);
                // With the socket-test flag set, the stream state is set to false instead of true.
                if (getResources().getBoolean(R.bool.debug_bc310_socket_test))
                    setLiveStreamingState(ServiceScreenStreamer.this, false);
                else
                    setLiveStreamingState(ServiceScreenStreamer.this, true);

                showWindowFrame(ServiceScreenStreamer.this, 806);
            }
        }, delay);
    }

    private void refreshWindow(int id) {

        Window window = getWindow(id);

        // Does nothing if the window is not open.
        if (window != null)
            updateViewLayout(id, getParams(id, window));
    }

    @Override
    protected void onMediaProjectionStopped() {
        Log.w("ServiceScreenStreamer", "onMediaProjectionStopped: " + isLiveStreaming());

        // Streaming is stopped only if it is running; windows and foreground state are torn down
        // either way.
        if (isLiveRunning())
            stopStreaming();

        hideStreamingWindows();
        stopForeground();


        // System dialogs are closed and the game list reopened only while a game item is still
        // selected.
        if (((StreamerApplication) getApplication()).getGameListItem() != null) {
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            openGameList(true);
        }
    }

    @Override
    protected void onVirtualDisplayPaused() {
        // Only records the pause; nothing else is changed here.
        virtualDisplayPaused = true;
    }

}
