package com.sollalor.screenstreamer;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.sollalor.averstreamerapp.AbstractScreenStreamer;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.callback.CdnClient;
import com.sollalor.screenstreamer.ui.EditorTitleActivity;
import com.sollalor.screenstreamer.ui.FacebookPostDialog;
import com.sollalor.screenstreamer.ui.O111SettingsActivity;
import com.sollalor.util.AnalyticsHelper;
import com.sollalor.util.AvtDevice;
import com.sollalor.util.AvtToast;
import com.sollalor.util.ChattingAdapter;
import com.sollalor.util.GameListItem;
import com.sollalor.util.WizardHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ServiceScreenStreamer extends AbstractScreenStreamer implements View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, CdnResultCallback {

    private final BroadcastReceiver connectivityReceiver;
    private static int connectTimeoutMs = 8000;
    int cameraWidth;
    int cameraHeight;
    CdnClient cdnClient;
    String broadcastTitle = "";
    String gameName = "";

    private View controlPanel;
    private TextureView previewTexture;

    private TextView titleView;
    private TextView bitrateText;
    private Button panelButton;
    private float previewRatioX;

    private float maxAlpha = 30;
    private boolean cameraOpened = false;

    private ListView chatListView = null;
    private boolean autoScroll = true;
    private final ArrayList<String> pendingMessages = new ArrayList<>();
    private int bubbleState = 1001;
    final ArrayList<String> chatMessages = new ArrayList<>();

    private CountDownTimer countdownTimer;
    private AudioManager audioManager;
    private AnalyticsHelper analyticsHelper;
    private boolean broadcastFlag = false;
    private boolean busyFlag;

    // TextureView/Camera2
    private String cameraId;
    private Size previewSize;
    private CaptureRequest captureRequest;
    private CaptureRequest.Builder requestBuilder;
    private AvtDevice device;
    private StreamHandler streamHandler;
    private long startTime = 0;
    private TextView newMessageText;
    private long accumulatedTime, bytesReceived;
    private int callingStateA = 1003;
    private int bcStateCode = 1002;
    private ChattingAdapter chatAdapter;

    private final Semaphore cameraLock = new Semaphore(1);
    private int dragThreshold;
    int cameraState2 = 0;

    private boolean ignoreBusy;
    private boolean chatOnlyWhenStreaming, receiverRegistered;
    private int connectState = 0;
    private int tutorialStep;
    private int lastVolume = 0;
    private int currentStyle = volumeIconIds[0];
    private int chatMessageMode = 1001;
    private int appState;
    private static final Set<Integer> windowIds = new HashSet<>();

    @Override
    public void onClick(View view) {

        // In the bc310 socket test mode only the share, small icon and finish buttons act; every
        // other click is logged and dropped before the main switch.
        O111Settings settings = O111Settings.getInstance(getApplicationContext());
        if (getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
            if (view.getId() == R.id.button_fullscreen_share) {
                // Over TCP the share button only starts listening and never stops; over UDP it
                // toggles, using whether mUdpServerSocket is set as the current state.
                if (getResources().getBoolean(R.bool.feature_bc310_use_tcp)) {
                    if (!isStreamingForBCTest()) {
                        startListenThread();
                    } else {
                        AvtToast.makeText(ServiceScreenStreamer.this, "Is streaming now, do nothing", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (mUdpServerSocket != null) {
                        stopListenThread();
                    } else {
                        startListenThread();
                    }
                }
                // The share button in this mode never reaches the normal share handling below.
                return;
            } else if (view.getId() == R.id.image_small_icon || view.getId() == R.id.button_fullscreen_finish) {
                // these two keep working in debug mode
            } else {
                Log.d("ServiceScreenStreamer", "debug mode, you can't use other method. " + view.getId());
                return;
            }
        }
        switch (view.getId()) {
            case R.id.button_chatroom_show:
            case R.id.imageview_chatroom_show:
                toggleChatScroll();
                break;
            case R.id.button_fullscreen_editortitle:
                // Each tap flips the popup touch layer between VISIBLE and GONE.
                boolean isVisible = isPopupTouchVisible();
                if (!isVisible) {
                    setPopupTouchVisible(true);
                } else {
                    setPopupTouchVisible(false);
                }
                break;
            case R.id.button_fullscreen_finish:
                analyticsHelper.sendClickAction(R.string.ga_label_stream_control_leave);
                showLeaveDialog();
                break;
            case R.id.button_fullscreen_opitions:
                if (cdnClient != null) {
                    cdnClient.disconnect();
                    setLiveButtonEnabled(false);
                    setGStreamerRtmpUrl(null);
                }
                hideStreamingWindows();
                appState = 100;

                startActivity(O111SettingsActivity.createIntent(this, "ScreenStreamerService"));

                analyticsHelper.sendClickAction(R.string.ga_label_stream_control_settings);
                break;
            case R.id.button_fullscreen_share:
                // Sharing needs the CDN's HTTP watch URL; without it the click is ignored.
                if (cdnClient.getHttpUrl() == null) {
                    Log.e("ServiceScreenStreamer", "no url... not ready");
                    return;
                }
                analyticsHelper.sendClickAction(R.string.ga_label_stream_control_share);
                int cdnIdx = cdnClient.getSwitchState(79111);
                if (getResources().getBoolean(R.bool.feature_share_only_in_list)) {
                    showShareDialog(getString(R.string.watch_now2, cdnClient.getCdnName(cdnIdx), gameName),
                            cdnClient.getHttpUrl());
                } else {
                    showShareDialogAlt(getString(R.string.watch_now2, cdnClient.getCdnName(cdnIdx), gameName),
                            cdnClient.getHttpUrl());
                }
                break;
            case R.id.frame_live:

                // State 1002 makes this button start a broadcast and state 1003 makes it end one;
                // any other state ignores the click.
                if (bcStateCode == 1002) {
                    // Read once when the broadcast starts, so the stop branch uses the setting
                    // that was in effect when streaming began.
                    ignoreBusy = O111Settings.getInstance(getBaseContext()).isPersonalEndingEnabled();
                    if (ignoreBusy) {
                        // Clearing the timer here lets the stop branch create a fresh countdown
                        // for this broadcast.
                        countdownTimer = null;
                    }
                    mTextureAlpha = 0;
                    super.setEnableLiveEndVideoFlag(ignoreBusy);
                    busyFlag = false;
                    int cdnSelection = cdnClient.getSwitchState(79111);
                    // Platform 5 starts through FacebookPostDialog, posted to the main looper,
                    // instead of calling startStreaming directly.
                    if (cdnSelection == 5) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                FacebookPostDialog postDialog = new FacebookPostDialog(ServiceScreenStreamer.this,
                                        cdnClient, 1, "");
                                postDialog.show();
                            }
                        });
                    } else {
                        startStreaming(false);
                    }

                }
                else if (bcStateCode == 1003) {
                    if (ignoreBusy) {
                        Log.v("ServiceScreenStreamer", "Playing personal ending");
                        mTextureAlpha = 0;
                        busyFlag = true;
                        if (bitrateText != null)
                            bitrateText.setVisibility(View.INVISIBLE);
                        setLiveButtonEnabled(false);
                        // The null check lets only one countdown run, so repeated taps while the
                        // ending plays start nothing new.
                        if (countdownTimer == null) {
                            // Runs for connectTimeoutMs (8000 ms) and ticks every 25 ms; onFinish
                            // ends the stream and clears the timer for the next run.
                            countdownTimer = new CountDownTimer(connectTimeoutMs, 25) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // The first 100 ms leave the alpha at 0; after that it rises
                                    // five times faster than the elapsed fraction.
                                    if (millisUntilFinished < connectTimeoutMs - 100) {
                                        // With 7000 ms left: (1 - 7000/8000) * 5 = 0.625; from
                                        // 6400 ms left onward (1600 ms elapsed) it is clamped to
                                        // 1.
                                        float alpha = (1 - (float) millisUntilFinished / connectTimeoutMs) * 5;
                                        mTextureAlpha = alpha > 1 ? 1 : alpha;
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    handleStreamEnded();
                                    busyFlag = false;
                                    countdownTimer = null;
                                }
                            }.start();
                        }
                    } else {
                        handleStreamEnded();
                        busyFlag = false;
                    }
                }
                break;
            case R.id.image_small_icon:
                // A movement above dragThreshold counts as a drag of the icon, so no click action
                // runs.
                if (connectState > dragThreshold) {
                    return;
                }
                // Tutorial step 1 is closed by this tap and moves on to step 2; steps 2 and 3
                // swallow the tap.
                if (tutorialStep == 1) {
                    View window = controlPanel.findViewById(R.id.window_tutorial1);
                    if (window != null) {
                        window.setVisibility(View.GONE);
                    }
                    showTutorialStep(2);
                    return;
                } else if (tutorialStep >= 2 && tutorialStep <= 3) {
                    return;
                }
                // Window 806's stored visibility decides the action: VISIBLE shows, refreshes and
                // focuses it, anything else hides it along with the popup layer.
                if (isWindowOpen(806)) {
                    int visibility = getWindow(806).visibility;
                    if (visibility == View.VISIBLE) {
                        updateChatRoomView();
                        showWindow(806);
                        refreshWindow(806);

                        // Window 809 is raised over 806 only when it is open and the quick button
                        // setting is on, so it stays reachable.
                        if (isWindowOpen(809) && settings.isShowQuickButton()) {
                            bringToFront(809);
                        }
                        focusWindow(806);
                    } else {
                        hideWindow(806);
                        setPopupTouchVisible(false);
                    }
                } else {
                    Log.e("ServiceScreenStreamer", "WINDOW_ID_FULLSCREEN not exist");
                    updateChatRoomView();
                    showWindow(806);
                    refreshWindow(806);

                    if (isWindowOpen(809) && settings.isShowQuickButton()) {
                        bringToFront(809);
                    }
                    focusWindow(806);
                }
                break;
            case R.id.live_network_tip:
            case R.id.live_network_tip_close:
                // Pending 2011 messages are dropped before and after hiding window 821, so the
                // unstable network tip is not shown again right after it is closed.
                if (streamHandler.hasMessages(2011)) {
                    streamHandler.removeMessages(2011);
                }

                hideWindow(821);

                if (streamHandler.hasMessages(2011)) {
                    streamHandler.removeMessages(2011);
                }
                break;
            case R.id.relative_popup_touch:
                setPopupTouchVisible(false);
                break;
            case R.id.textview_pop_title:
                hideStreamingWindows();
                appState = 100;
                openGameList(false);
                analyticsHelper.sendClickAction(R.string.ga_label_stream_control_choose_game);
                break;
            case R.id.textview_pop_edit_twitch_game:
                showEditGameDialog();
                analyticsHelper.sendClickAction(R.string.ga_label_stream_control_edit_game);
                setPopupTouchVisible(false);
                break;
            case R.id.textview_pop_description:
                hideStreamingWindows();
                appState = 100;
                Intent intent = new Intent(this, EditorTitleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle data = new Bundle();
                data.putString("editor_key", broadcastTitle);
                data.putString("gamename_key", gameName);
                intent.putExtras(data);
                startActivity(intent);
                analyticsHelper.sendClickAction(R.string.ga_label_stream_control_edit_title);


                break;
            default:
                break;
        }
    }

    private void setPopupTouchVisible(boolean isVisible) {
        if (controlPanel != null) {
            View popupTouchView = controlPanel.findViewById(R.id.relative_popup_touch);
            if (isVisible) {
                popupTouchView.setVisibility(View.VISIBLE);
            } else {
                popupTouchView.setVisibility(View.GONE);
            }
        } else {
            Log.e("ServiceScreenStreamer", "fullScreenView=null");
        }
    }

    private void updateChatRoomView() {
        boolean supportChat = cdnClient.isSupportChatRoom();
        boolean chatVisibleWhenLive = getResources().getBoolean(R.bool.feature_enable_chat_room_only_when_streaming);
        // The non-short-circuit & evaluates both sides; the layout is updated when the client
        // supports chat and either chat is not limited to live streams or a live stream is
        // running.
        if (supportChat & (chatVisibleWhenLive && isLiveRunning() || !chatVisibleWhenLive)) {
            bubbleState = 1001;
            if (controlPanel != null) {
                updateChatLayout(controlPanel, false);
            }
        }
        // Jumps to the newest message and turns auto scroll back on.
        if (chatListView != null && chatMessages != null && chatMessages.size() > 0) {
            chatListView.setSelection(chatMessages.size() - 1);
            autoScroll = true;
        }
    }

    private boolean isPopupTouchVisible() {
        if (controlPanel != null) {
            View popupTouchView = controlPanel.findViewById(R.id.relative_popup_touch);
            boolean isVisible = popupTouchView != null && popupTouchView.getVisibility() == View.VISIBLE;
            return isVisible;
        } else {
            Log.e("ServiceScreenStreamer", "fullScreenView=null");
            return false;
        }
    }

    private void showEditGameDialog() {
        Log.d("ServiceScreenStreamer", "edit twitch game");
        final StreamerApplication app = ((StreamerApplication) getApplication());
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_edit_game, null);
        final EditText editText = (EditText) dialogView.findViewById(android.R.id.edit);
        GameListItem item = app.getGameListItem();
        if (item != null) {
            String name = item.getAliasName();
            // An empty or null alias falls back to the item's name; sendGameNameToCdn uses the
            // same rule.
            if (name == null || name.isEmpty()) {
                name = item.getName();
            }
            editText.setText(name);
            // Puts the cursor after the prefilled name.
            editText.setSelection(editText.getText().length());
        }
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppTheme_Dialog_Alert)
                .setTitle(getString(R.string.popup_change_game_name))
                .setView(dialogView)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = editText.getText().toString();
                        if (app.getGameListItem() != null) {
                            app.getGameListItem().setGameName(newName);
                        }
                        sendGameNameToCdn();
                        analyticsHelper.sendClickAction(R.string.ga_label_stream_control_edit_game);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        if (dialog.getWindow() != null) {
            // The dialog is opened from a service with no activity window, so it needs a system
            // window type to be shown.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();
    }

    /**
     * Sends the game name to the CDN as setting 301; a RemoteException is only printed and the
     * name is not sent.
     */
    final void sendGameNameToCdn() {
        try {
            GameListItem item = ((StreamerApplication) getApplication()).getGameListItem();
            if (item != null) {
                String title = item.getAliasName();
                if (title == null || title.isEmpty()) {
                    title = item.getName();
                }
                cdnClient.updateCdnSetting2(301, title);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in this order, each returning early: network, mobile data warning, media
     * projection, RTMP URL. Passing true skips the mobile data warning.
     */
    public void startStreaming(boolean checkMobileWarningShown) {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean hasShownMobileData = PreferenceStore.getInstance(getBaseContext()).isLargeSizeShown();
        boolean isConnect = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if (isConnect) {

            // On a non-WiFi network the warning is shown until the preference says it was seen,
            // unless the caller has already shown it.
            if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI && !hasShownMobileData && !checkMobileWarningShown) {
                showMobileDataWarning();
                return;
            }

            if (!hasMediaProjection()) {
                Log.e("ServiceScreenStreamer", "no MediaProjection, ask permission again");
                // Without a MediaProjection, the windows close and the game list reopens so
                // permission can be asked again.
                closeAllWindows();
                openGameList(true);
                return;
            }

            String rtmpUrl = null;

            if (cdnClient != null) {
                rtmpUrl = cdnClient.getRtmpUrl();
            }
            Log.v("ServiceScreenStreamer", "RTMP: " + rtmpUrl);

            // A null or empty RTMP URL aborts the start, disconnects the client and opens the
            // sign-in failed screen.
            if (rtmpUrl == null || rtmpUrl.isEmpty()) {

                closeAllWindows();
                stopAudioRecorder();
                if (cdnClient != null) {
                    cdnClient.disconnect();
                }
                setLiveButtonEnabled(false);
                startActivity(WizardHelper.getO111SignInFailedIntent(this));

                return;
            }

            if (getResources().getBoolean(R.bool.feature_enable_chat_room_only_when_streaming)) {
                if (cdnClient != null && cdnClient.isSupportChatRoom()) {
                    // Stays true from here until the delayed start below runs.
                    chatOnlyWhenStreaming = true;
                    // joinChannel runs on its own thread so this method does not wait for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("ServiceScreenStreamer", "try to join channel");
                            cdnClient.joinChannel();
                        }
                    }).start();
                    Log.d("ServiceScreenStreamer", "update screen to chat room");
                    refreshChatRoom();
                } else {
                    chatOnlyWhenStreaming = false;
                }
            }

            autoScroll = true;
            bubbleState = 1001;
            // State and live button change before the delayed start, so another tap cannot begin a
            // second broadcast.
            setStreamState(1003);
            setLiveButtonEnabled(false);
            applyEncoderSettings();

            int delay = getResources().getInteger(R.integer.feature_delay_launch_app);
            // A delay of zero or less is raised to 1 ms, so beginStreaming always runs later from
            // the main looper and never inline.
            if (delay <= 0) {
                delay = 1;
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    beginStreaming();
                    updateNotification();
                    startCounterThread();
                    chatOnlyWhenStreaming = false;
                }
            }, delay);
            int selectedPlatform = -1;
            if (cdnClient != null) {
                selectedPlatform = cdnClient.getSwitchState(79111);
            }

            // Platform 5 uses the cached CDN title; platform 1 refreshes window 806 after 1 ms
            // instead of 2000 ms; platform 0 sends the game name first.
            switch (selectedPlatform) {
                case 5:
                    broadcastTitle = O111Settings.getInstance(this).getCachedCdnTitle(selectedPlatform);
                    refreshControlPanel();
                    postDelayedWindowRefresh(806, 2000);
                    break;
                case 1:
                    if (!getResources().getBoolean(R.bool.feature_enable_youtube_gaming)) {
                        showWindow(813);
                    }
                    postDelayedWindowRefresh(806, 1);
                    break;
                case 0:
                    sendGameNameToCdn();
                    postDelayedWindowRefresh(806, 2000);
                    break;
                default:
                    // In the socket test mode the default case schedules no refresh of window 806.
                    if (getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
                        Log.w("ServiceScreenStreamer", "don't hide panel");
                    } else {
                        postDelayedWindowRefresh(806, 2000);
                    }
                    break;
            }
            if (getResources().getBoolean(R.bool.feature_enable_wake_lock)) {
                acquireWakeLock();
            }

            // The flag is set before registering, so code that checks it knows the receiver must
            // be unregistered.
            receiverRegistered = true;
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            String gamePackageName = null;
            if (((StreamerApplication) getApplication()).getGameListItem() != null) {
                gamePackageName = ((StreamerApplication) getApplication()).getGameListItem().getPackageName();
            }
            if (analyticsHelper != null) {
                analyticsHelper.sendStartLiveTimeInterval();
                analyticsHelper.sendBroadcastConfig(getMicModeLabel(), gamePackageName);
            }
            // bytesReceived stores the start time in milliseconds here, and accumulatedTime
            // restarts at zero for each broadcast.
            bytesReceived = System.currentTimeMillis();
            accumulatedTime = 0;
            if (cameraOpened && analyticsHelper != null) {
                analyticsHelper.sendCameraOpenStatus(getBaseContext(), cameraWidth, cameraHeight, isLandscapeMode());
            }
            startStreamTimer();
        } else {
            AvtToast.makeText(ServiceScreenStreamer.this, getString(R.string.toast_no_connect), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Orders sizes by area, smallest first.
     */
    private static class SizeComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareArea((Size) o1, (Size) o2);
        }

        public int compareArea(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Reports STREAM_MUSIC volume moving between 0 and 1 or more; checkMicVolume runs only on
     * those transitions.
     */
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
            int STREAM_TYPE = AudioManager.STREAM_MUSIC;
            int currentVolume = audioManager.getStreamVolume(STREAM_TYPE);
            // When the last volume is 0, a new volume of 1 or more counts as unmuting; the next
            // block then sees a nonzero lastVolume but no drop to 0, so checkMicVolume runs once.
            if (lastVolume == 0) {
                lastVolume = currentVolume;
                if (currentVolume >= 1) {
                    checkMicVolume();
                }
            }
            // When the last volume is 1 or more, a drop to 0 counts as muting.
            if (lastVolume >= 1) {
                lastVolume = currentVolume;
                if (currentVolume == 0) {
                    checkMicVolume();
                }
            }
        }
    }

    /**
     * Holds the service through a WeakReference, so queued messages do not keep the service alive.
     */
    private static class StreamHandler extends Handler {
        private final WeakReference<ServiceScreenStreamer> streamerRef;

        StreamHandler(ServiceScreenStreamer streamer) {
            streamerRef = new WeakReference<>(streamer);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages 2011 and 2021 act only while live streaming; 2012, which hides the network
            // tip, always acts.
            boolean canHandle = streamerRef.get().isLiveStreaming();
            switch (msg.what) {
                case 2011:
                    if (canHandle)
                        streamerRef.get().showNetworkUnstable(true);
                    break;
                case 2012:
                    streamerRef.get().showNetworkUnstable(false);
                    break;
                case 2021:
                    if (canHandle) {
                        Log.w("ServiceScreenStreamer", "GO! stop procedure");
                        streamerRef.get().showNetworkDisconnected();

                    }
                    break;
            }
        }
    }
}
