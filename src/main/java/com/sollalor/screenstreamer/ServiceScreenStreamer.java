package com.sollalor.screenstreamer;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.sollalor.averstreamerapp.AIDLScreenStreamer;
import com.sollalor.averstreamerapp.AbstractScreenStreamer;
import com.sollalor.averstreamerapp.IAVerStreamer;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.callback.CdnClient;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.callback.MemberInfo;
import com.sollalor.screenstreamer.cdn.CdnFactory;
import com.sollalor.util.AnalyticsHelper;
import com.sollalor.util.AvtDevice;
import com.sollalor.util.ChattingAdapter;
import com.sollalor.util.OneTextView;
import com.sollalor.util.UvcCameraHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import wei.mark.standout.ui.Window;

/**
 * The camera2 classes used here need API 21 (Lollipop) or later.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ServiceScreenStreamer extends AbstractScreenStreamer implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, CdnResultCallback {
    private static int connectTimeoutMs = 8000;
    /**
     * Static, so the set is shared by every instance of the service in the process.
     */
    private static final Set<Integer> windowIds = new HashSet<>();

    private static final class SizeComparator implements Comparator {
        @Override
        public int compare(Object obj, Object obj2) {
            return compareArea((Size) obj, (Size) obj2);
        }

        public int compareArea(Size size, Size size2) {
            // Width times height is computed in long so large sizes cannot overflow int. The
            // result is reduced to -1, 0 or 1, for example 1920x1080 (2,073,600) against 1280x720
            // (921,600) gives 1.
            long height = (((long) size.getWidth()) * ((long) size.getHeight())) - (((long) size2.getWidth()) * ((long) size2.getHeight()));
            if (height > 0) {
                return 1;
            }
            if (height < 0) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Holds the service weakly so delayed messages still queued do not keep it reachable. 2011 and
     * 2021 act only while live streaming; 2012 hides the warning regardless of state.
     */
    private static class StreamHandler extends Handler {
        private final WeakReference<ServiceScreenStreamer> mStreamer;

        StreamHandler(ServiceScreenStreamer reference) {
            mStreamer = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message message) {
            boolean isLiveStreaming = mStreamer.get().isLiveStreaming();
            switch (message.what) {
                case 2011:
                    if (isLiveStreaming) {
                        mStreamer.get().showNetworkUnstable(true);
                        return;
                    }
                    return;
                case 2012:
                    mStreamer.get().showNetworkUnstable(false);
                    return;
                case 2021:
                    if (isLiveStreaming) {
                        Log.w("ServiceScreenStreamer", "GO! stop procedure");
                        mStreamer.get().showNetworkDisconnected();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Nine volume bar icons, indexes 0 to 8. currentStyle starts on index 0.
     */
    private static final int[] volumeIconIds = {R.drawable.control_ind_volumebar_0, R.drawable.control_ind_volumebar_1, R.drawable.control_ind_volumebar_2, R.drawable.control_ind_volumebar_3, R.drawable.control_ind_volumebar_4, R.drawable.control_ind_volumebar_5, R.drawable.control_ind_volumebar_6, R.drawable.control_ind_volumebar_7, R.drawable.control_ind_volumebar_8};
    private AudioManager audioManager;
    private ChattingAdapter chattingAdapter;
    private TextView hintText;
    private ImageView liveImage;
    private UvcCameraHelper uvcCameraHelper;
    private AnalyticsHelper analyticsHelper;
    private StreamHandler streamHandler;
    private IAVerStreamer.EnumRtmpStatus rtmpStatus;
    private double aspectRatio;
    private TextView bitrateText;
    int cameraWidth;
    int cameraHeight;
    private ImageView cameraToggleView;
    private View cameraContainer;
    private View floatingView;
    private RemoteViews notificationViews;
    private AlertDialog exitDialog;
    private AlertDialog micDialog;
    private boolean headsetReceiverRegistered;
    private boolean serviceBound;
    private Thread startThread;
    private Thread counterThread;
    private boolean isStopping;
    private View controlPanel;
    private TextView liveStatusText;
    private TextView titleView;
    private Button startButton;
    private Button actionButton;
    private AvtDevice device;
    CdnFactory cdnClient;
    private String cameraId;
    private TextureView previewTexture;
    private CameraCaptureSession captureSession;
    private CameraDevice cameraDevice;
    private Size previewSize;
    private CaptureRequest.Builder requestBuilder;
    private CaptureRequest captureRequest;
    private int callingStateA = 1003;
    private int micMode = 1001;
    private int bcStateCode = 1002;
    int cameraState2 = 0;
    private boolean cameraFailed = false;
    private CameraPreview cameraPreview = null;
    private final Semaphore cameraLock = new Semaphore(1);
    private int connectState = 0;
    int margin = 50;
    private View canvasRotationIn = null;
    private View bottomSpinner = null;
    private float alphaLevel = 0.0F;
    private int lastVolume = 0;
    private boolean dontShowLarge = false;
    private int bubbleState = 1001;
    private View cameraView = null;
    private View backgroundView = null;
    private View cameraSurfaceView = null;
    private OneTextView chatTextView = null;
    private LinearLayout controlLayout = null;
    private FrameLayout cameraFrame = null;
    private ListView chatListView = null;
    final ArrayList<String> chatMessages = new ArrayList<>();
    private int chatMessageMode = 1001;
    private boolean autoScroll = true;
    private long startTime = 0;
    private boolean broadcastFlag = false;
    private final ArrayList<String> pendingMessages = new ArrayList<>();
    private int currentStyle = volumeIconIds[0];
    private boolean chatVisible = false;
    private int previewWidth = 0;
    private int previewHeight = 0;
    private ServiceScreenStreamer.VolumeObserver volumeObserver = null;
    private int callState = 1001;
    private boolean cameraOpened = false;
    private boolean micOn = false;
    String broadcastTitle = "";
    String gameName = "";
    private float anchorX = 0.0F;
    private float anchorY = 0.0F;
    private float dragThreshold2 = 10.0F;
    private float maxAlpha = 30.0F;
    private final int frameRate = 60;
    private float previewRatioX = -1.0F;
    private float focusDistance = -1.0F;
    private int appState = 100;
    private int bindCount = 0;
    private TelephonyManager telephonyManager = null;
    private PhoneCallListener phoneCallListener = null;
    private int cameraState = 0;
    private int bottomBandY = 0;
    private boolean isMuted = false;
    private TextView cdnNameText = null;
    private long elapsedSeconds = -1;
    private long accumulatedTime = 0;
    private long cameraOpenStart = 0;
    private long bytesReceived = 0;
    private boolean isBroadcasting = false;
    private int dragThreshold = 10;
    private boolean isNetworkReady = false;
    private double uploadBitrateKbps = 0.0D;
    private double fps = -1;
    private boolean isFlipped = false;
    private long lastSyncTime = 0;
    private boolean appForeground = false;
    private int tutorialStep = 0;
    private boolean receiverRegistered = false;
    private boolean ignoreBusy = false;
    private CountDownTimer countdownTimer = null;
    private final AIDLScreenStreamer.Stub binder = new AIDLScreenStreamer.Stub() {
        public void startStream(String quality, String mode, int transportId, int resolution) {
            Log.v("ServiceScreenStreamer", "startStream: " + quality);
            rtmpStatus = IAVerStreamer.EnumRtmpStatus.RTMP_CONNECTING;
            // Resolutions below MIN_SCREEN_LESOLUTION use the overload without an explicit
            // resolution. The status is set to connecting before the broadcast starts, so
            // getRtmpStatus reports it during startup.
            if (resolution < StreamerConstants.MIN_SCREEN_LESOLUTION)
                readConfigAll(quality, mode, transportId);
            else
                readConfigAll(quality, mode, transportId, resolution);
            startBroadcast();
        }

        public void stopStream() {
            Log.v("ServiceScreenStreamer", "stopStream");
            rtmpStatus = IAVerStreamer.EnumRtmpStatus.NONE;
            stopBroadcast();
        }

        public boolean isStreaming() {
            return rtmpIsLive();
        }

        public IAVerStreamer.EnumRtmpStatus getRtmpStatus() {
            return rtmpStatus;
        }

        public void startPreview() {
        }

        public void requestIframe() {
            Log.v("ServiceScreenStreamer", "requestIframe");
            try {
                o111Service.requestKeyFrame(true);
            } catch (Exception e) {
            }
        }

        @Override
        public double getBitrate() {
            return uploadBitrateKbps;
        }

        @Override
        public void setBitrate(double vBitrate, double aBitrate) {
            // Only the video bitrate is used, and it pins both ends of the range to the same
            // value. The remote call is skipped when neither bound would change. The cast
            // truncates, so 2500.9 becomes 2500.
            if (bitrateMin != (int) vBitrate || bitrateMax != (int) vBitrate) {
                bitrateMin = (int) vBitrate;
                bitrateMax = (int) vBitrate;
                Log.v("ServiceScreenStreamer", "setBitrate: " + vBitrate);
                try {
                    o111Service.setBitrateRange(bitrateMin, bitrateMax, bitrateStep);
                } catch (RemoteException e) {
                }
            }
        }

        @Override
        public double getFps() {
            return fps;
        }

        @Override
        public byte getBcStateCode() {
            // The cast keeps only the low 8 bits of bcStateCode. For example 1002 (0x3EA) arrives
            // as (byte) 0xEA, which is -22.
            return (byte) bcStateCode;
        }
    };
    private final ServiceConnection accessibilityConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d("ServiceScreenStreamer", "onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d("ServiceScreenStreamer", "onServiceConnected");
        }
    };
    private final BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action are logged and dropped before the switch.
            if (action == null || action.isEmpty()) {
                Log.e("ServiceScreenStreamer", "invalid broadcast action");
                return;
            }

            switch (action) {
                case "android.intent.action.CONFIGURATION_CHANGED":
                    Configuration configuration = getResources().getConfiguration();
                    // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE.
                    if (configuration.orientation == 2) {
                        setLandscapeMode(true);
                    } else {
                        setLandscapeMode(false);
                    }

                    refreshChatRoom();

                    Window window = getWindow(804);
                    if (window != null) {
                        if (configuration.orientation == 2) {
                            if (previewSize != null) {
                                // In landscape the preview ratio is width over height; in portrait
                                // it is inverted below.
                                window.touchInfo.ratio = ((float) previewSize.getWidth() / (float) previewSize.getHeight());
                            }

                            // When cameraPreview exists, its display-based ratio overwrites the
                            // ratio set from previewSize just above, so this check has to stay
                            // second.
                            if (cameraPreview != null) {
                                window.touchInfo.ratio = ((float) getDisplayDimension(true) / (float) getDisplayDimension(false));
                                cameraPreview.setAspectRatio(cameraPreview.getWidth(), cameraPreview.getHeight());
                            }
                        } else {
                            if (previewSize != null) {
                                window.touchInfo.ratio = ((float) previewSize.getHeight() / (float) previewSize.getWidth());
                            }

                            if (cameraPreview != null) {
                                window.touchInfo.ratio = ((float) getDisplayDimension(true) / (float) getDisplayDimension(false));
                                cameraPreview.setAspectRatio(cameraPreview.getHeight(), cameraPreview.getWidth());
                            }
                        }
                    }

                    // The window is refreshed before its size is updated.
                    refreshWindow(804);
                    updateWindowSize(804);

                    // Only the mic window that matches micMode is refreshed: 1002 uses 814 and
                    // 1003 uses 815.
                    switch (micMode) {
                        case 1002:
                            refreshWindow(814);
                            break;
                        case 1003:
                            refreshWindow(815);
                            break;
                        default:
                            break;
                    }

                    refreshWindow(806);
                    // Window 801 is redrawn only while the live run is active.
                    if (isLiveRunning()) {
                        refreshWindow(801);
                    }

                    refreshWindow(821);
                    break;
                case "com.sollalor.screenstreamer.STOP_BROADCAST":
                    handleStopBroadcast();
                    break;
                case "com.sollalor.screenstreamer.LEAVE_APP":
                    // Leaving is offered only when not live streaming; the broadcast is ignored
                    // otherwise.
                    if (!isLiveStreaming()) {
                        analyticsHelper.sendClickAction(R.string.ga_label_stream_control_leave);
                        showLeaveDialog();
                    }
                    break;
                case "com.sollalor.screenstreamer.SHOW_FULL_SCREEN":
                    StreamerApplication application = (StreamerApplication) getApplication();
                    // Full-screen mode needs both authorization for switch 79111 and a selected
                    // game list item.
                    if (cdnClient.isAuthorized(cdnClient.getSwitchState(79111)) && application.getGameListItem() != null) {
                        analyticsHelper.sendClickAction(R.string.ga_label_notification_show);
                        setupStreamingMode();
                        unfocusWindowDelayed(806);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private View overlayView = null;
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int intExtra = intent.getExtras().getInt("state");
            if (audioManager == null) {
                Log.w("ServiceScreenStreamer", "mAudioManager=null");
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
            // The volume is sampled before the action check, so lastVolume is refreshed for any
            // broadcast this receiver gets.
            lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (!action.equals("android.intent.action.HEADSET_PLUG")) {
                return;
            }
            // State 1 means a headset is plugged in.
            if (intExtra == 1) {
                dontShowLarge = true;
            } else {
                dontShowLarge = false;
            }

            checkMicVolume();
        }
    };
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras are ignored.
            if (intent != null && intent.getExtras() != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    Log.d("ServiceScreenStreamer", "no connectivity");
                    // Same debounce as the DISCONNECTED case: the first loss of connectivity
                    // starts the timeout and later ones leave it running.
                    if (!streamHandler.hasMessages(2021)) {
                        Log.v("ServiceScreenStreamer", "send network disconnected");
                        streamHandler.sendEmptyMessageDelayed(2021, getResources().getInteger(R.integer.default_network_disconnect_timeout));
                        return;
                    }
                    return;
                }
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.getState() != null) {
                    switch (activeNetworkInfo.getState()) {
                        case CONNECTED:
                            Log.d("ServiceScreenStreamer", "connected " + activeNetworkInfo.getTypeName());
                            // Cancelling the pending 2021 means an outage shorter than the
                            // disconnect timeout never reaches showNetworkDisconnected.
                            streamHandler.removeMessages(2021);
                            return;
                        case DISCONNECTED:
                            // A delayed 2021 is posted only if none is pending, so repeated
                            // disconnect broadcasts do not restart or stack the timeout.
                            if (!streamHandler.hasMessages(2021)) {
                                Log.v("ServiceScreenStreamer", "network disconnected");
                                streamHandler.sendEmptyMessageDelayed(2021, getResources().getInteger(R.integer.default_network_disconnect_timeout));
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    };
    private boolean chatOnlyWhenStreaming = false;
    private boolean chatVisible2 = false;

    private class VolumeObserver extends ContentObserver {
        VolumeObserver(Context context, Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean z) {
            // checkMicVolume runs only when the music volume crosses between zero and non-zero.
            // For example 0 to 3 triggers it, 3 to 5 does not, and 5 to 0 triggers it again.
            super.onChange(z);
            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (lastVolume == 0) {
                lastVolume = streamVolume;
                if (streamVolume >= 1) {
                    checkMicVolume();
                }
            }
            if (lastVolume >= 1) {
                lastVolume = streamVolume;
                if (streamVolume == 0) {
                    checkMicVolume();
                }
            }
        }
    }

    private final View.OnTouchListener tutorialTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Step 1 swallows every touch. Steps 2 and 3 consume ACTION_DOWN so the matching
            // ACTION_UP is delivered here. From step 4 on, touches are passed through.
            switch (tutorialStep) {
                case 1:
                    return true;
                case 2:
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        return true;
                    }
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        View findViewById2 = controlPanel.findViewById(R.id.window_tutorial2);
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(View.GONE);
                        }
                        showTutorialStep(3);
                        return true;
                    }
                    // other actions fall through to the last tutorial step
                case 3:
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        return true;
                    }
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        View findViewById3 = controlPanel.findViewById(R.id.window_tutorial3);
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(View.GONE);
                        }
                        // Marking the tutorial done is persisted, so it is recorded beyond this
                        // service instance.
                        O111Settings.getInstance(getBaseContext()).setControlPanelTutorialDone();
                        analyticsHelper.logEvent("tutorial_complete", null);

                        // Setting step 4 before focusing window 806 makes later touches go to the
                        // views instead of the tutorial.
                        tutorialStep = 4;
                        focusWindow(806);
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }
    };
    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
            // The camera is opened with the texture's initial size.
            openCamera(i, i2);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
            View findViewById = cameraContainer.findViewById(R.id.relative_camera_border);
            if (findViewById != null) {
                findViewById.getLayoutParams().width = i;
                findViewById.getLayoutParams().height = i2;
            }

            Window window = getWindow(805);
            Window window2 = getWindow(804);
            // The new texture size is stored before the window and transform updates that follow.
            previewWidth = i;
            previewHeight = i2;

            // chatVisible flips on every size change, so successive calls alternate between moving
            // window 805 to window 804's position and resizing 805 to the new texture size.
            if (window != null) {
                float f = (float) window2.getLayoutParams().x;
                float f2 = (float) window2.getLayoutParams().y;
                if (chatVisible) {
                    window.getLayoutParams().x = (int) f;
                    window.getLayoutParams().y = (int) f2;
                    chatVisible = false;
                } else {
                    window.getLayoutParams().width = i;
                    window.getLayoutParams().height = i2;
                    chatVisible = true;
                }
            }
            configureTransform(i, i2);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning true lets the TextureView release the SurfaceTexture itself; no rendering
            // happens after this.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // Every outcome of opening the camera returns the single cameraLock permit first, so
            // it is released whether the open succeeds, drops or fails.
            cameraLock.release();
            ServiceScreenStreamer.this.cameraDevice = cameraDevice;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            cameraLock.release();
            // The device is closed and the field cleared, so later code sees no open camera.
            cameraDevice.close();
            ServiceScreenStreamer.this.cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {
            cameraLock.release();
            Log.e("cameratag", "onError: " + i);
            cameraDevice.close();
            ServiceScreenStreamer.this.cameraDevice = null;
            // After closing the failed device the preview setup is started again from the
            // beginning.
            setupCameraPreview();
        }
    };
    private boolean busyFlag = false;
    int notifyCount = 0;
    int likeCount = 0;
    int dislikeCount = 0;
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Resets the chat list with a welcome line when a chat room is joined.
     */
    private final CdnClient.ChatRoomCallback cdnStateListener = new CdnClient.ChatRoomCallback() {
        @Override
        public void onJoined(String roomId) {
            // The list is emptied before the welcome line, so a rejoin starts with just that line.
            if (chatMessages != null) {
                chatMessages.clear();
            }
            addTimestampedMessage(getString(R.string.chat_room_welcome_message), false);
        }

        @Override
        public void onParted(String roomId) {
        }
    };
    private final CdnClient.ChatListener cdnEventListener = new CdnClient.ChatListener() {
        @Override
        public void onMemberJoined(String roomId, MemberInfo member) {
            addChatMessage(String.format("%s: %s", member.nickname, member.avatar));
        }

        @Override
        public void onMessage(String roomId, String text) {
            // Only null text has an effect here: it empties the chat list and leaves a single
            // notice line. Non-null text is not added by this method.
            if (text == null) {
                Log.w("ServiceScreenStreamer", "clear all chats");
                chatMessages.clear();
                addTimestampedMessage("Mod has clear the chat room", false);
            }
        }
    };

}
