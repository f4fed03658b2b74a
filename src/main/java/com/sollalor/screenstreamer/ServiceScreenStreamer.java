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
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.sollalor.callback.ConnectCallback;
import com.sollalor.camerastreamer.CheckRuntimePermissionActivity;
import com.sollalor.network.NetworkUtils;
import com.sollalor.screenstreamer.ui.EditorTitleActivity;
import com.sollalor.screenstreamer.ui.FacebookPostDialog;
import com.sollalor.screenstreamer.ui.GameListActivity;
import com.sollalor.screenstreamer.ui.NetworkDisconnectedDialog;
import com.sollalor.screenstreamer.ui.O111SettingsActivity;
import com.sollalor.screenstreamer.ui.ShareHelper;
import com.sollalor.util.AvtToast;
import com.sollalor.util.DummyTouchListener;
import com.sollalor.util.GameListItem;
import com.sollalor.util.UrlImageParser;
import com.sollalor.util.WizardHelper;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;

/**
 * Capture and encoding come from AbstractScreenStreamer. The class is also its own click, scroll
 * and item-click listener for the panel and the chat list, and as CdnResultCallback it receives
 * every CDN state in onResult.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ServiceScreenStreamer extends AbstractScreenStreamer implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, CdnResultCallback {
    /**
     * Length in milliseconds of the personal-ending countdown that the live button starts while
     * streaming; the countdown's onTick divides by it to fade mTextureAlpha in, and onFinish ends
     * the stream.
     */
    private static int personalEndingMs = 8000;
    private static final String TAG = " ";
    /**
     * Values of bcStateCode, read by what the code does with them. At 1002 a click on the live
     * frame starts streaming, and startStreaming sets 1003, after which a click ends the stream.
     * onResult sets 1004 when the CDN reports the stream ended, and 1005 on a timeout;
     * handleStreamEnded also sets 1005 for CDN index 1.
     */
    private static final int BC_STATE_START_BROADCAST = 1002;
    private static final int BC_STATE_STOP_BROADCAST = 1003;
    private static final int BC_STATE_CALLING_COME_IN = 1004;
    private static final int BC_STATE_CALL_ENDED = 1005;
    /**
     * Values of micMode. Only 1001 leaves the microphone on, because setMicMode sets micOn for it
     * alone. While bcStateCode is 1003, updateMicButtons opens banner window 814 for 1002 and 815
     * for 1003; 1004 is muted with no banner.
     */
    private static final int MIC_MODE_NORMAL = 1001;
    private static final int MIC_MODE_PREPARE = 1002;
    private static final int MIC_MODE_BE_BACK = 1003;
    private static final int MIC_MODE_MUTE = 1004;
    /**
     * bubbleState value for the small chat list; the other value used, 1002, is the large list
     * that hides the bitrate, buttons and live frame in updateChatLayout.
     */
    private static final int BUBBLE_STATE_VISIBLE = 1001;
    /**
     * Id that updateNotification passes to getPersistentNotification, which builds the same
     * notification whatever id it receives.
     */
    private static final int NOTIFY_ID_CONNECTED = 806;
    /**
     * Message codes for StreamHandler. The unstable and disconnect messages are posted with
     * resource delays, so a short dip can be cancelled before it acts; the stable message is sent
     * at once to hide the tip.
     */
    private static final int NETWORK_COULD_BE_UNSTABLE = 2011;
    private static final int NETWORK_STABLE = 2012;
    private static final int NETWORK_DISCONNECT = 2021;
    /**
     * Ids of overlay windows this service has shown: showWindow and onShow add, closeWindow
     * removes, closeAllWindows and onDestroy clear. isWindowOpen and the window ordering in
     * showWindow read it. Being static, it is shared by every instance of the class.
     */
    private static final Set<Integer> windowIds = new HashSet<>();

    /**
     * Orders camera sizes by pixel area; Collections.max and Collections.min use it when choosing
     * preview sizes.
     */
    private static final class SizeComparator implements Comparator {
        @Override
        public int compare(Object obj, Object obj2) {
            return compareArea((Size) obj, (Size) obj2);
        }

        public int compareArea(Size size, Size size2) {
            // Areas are multiplied as long and only the sign is returned, so big sizes cannot
            // overflow int. Example: 1920 x 1080 is 2,073,600 and 1280 x 720 is 921,600, the
            // difference is positive and the result is 1.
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
     * Handles the network messages on the looper of the thread that built it, which is onCreate
     * and so the main thread. The service is held weakly, and a message whose service has been
     * collected is dropped.
     */
    private static class StreamHandler extends Handler {
        private final WeakReference<ServiceScreenStreamer> mStreamer;

        StreamHandler(ServiceScreenStreamer reference) {
            mStreamer = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message message) {
            ServiceScreenStreamer streamer = mStreamer.get();
            if (streamer == null) {
                return;
            }
            // Live state is read once per message. The unstable and disconnect messages act only
            // while live, while NETWORK_STABLE always hides the tip, so a stop can clear it.
            boolean isLiveStreaming = streamer.isLiveStreaming();
            switch (message.what) {
                case NETWORK_COULD_BE_UNSTABLE:
                    if (isLiveStreaming) {
                        streamer.showNetworkUnstable(true);
                        return;
                    }
                    return;
                case NETWORK_STABLE:
                    streamer.showNetworkUnstable(false);
                    return;
                case NETWORK_DISCONNECT:
                    if (isLiveStreaming) {
                        Log.w("ServiceScreenStreamer", "GO! stop procedure");
                        streamer.showNetworkDisconnected();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Nine drawables for the microphone level indicator, from index 0 for silence to 8 for the
     * loudest; onVolume scales the level onto these indexes.
     */
    private static final int[] volumeIconIds = {R.drawable.control_ind_volumebar_0, R.drawable.control_ind_volumebar_1, R.drawable.control_ind_volumebar_2, R.drawable.control_ind_volumebar_3, R.drawable.control_ind_volumebar_4, R.drawable.control_ind_volumebar_5, R.drawable.control_ind_volumebar_6, R.drawable.control_ind_volumebar_7, R.drawable.control_ind_volumebar_8};
    private AudioManager audioManager;
    private ChattingAdapter chattingAdapter;
    private TextView newMessageText;
    private ImageView liveImage;
    private UvcCameraHelper uvcCameraHelper;
    private AnalyticsHelper analyticsHelper;
    private StreamHandler streamHandler;
    /**
     * Last RTMP status from onRtmpBitrate. It stays null until the first sample, and
     * showNetworkUnstable does nothing while it is null.
     */
    private IAVerStreamer.EnumRtmpStatus rtmpStatus;
    /**
     * sendRate/fps ratio of the previous sample. onRtmpBitrate compares it with 0.6 so that
     * NETWORK_STABLE is sent only on the step back above that line, and resets it to 0 when the
     * first rate is not positive.
     */
    private double lastSendRatio;
    private TextView bitrateText;
    /**
     * Screen size reported through the binder's initScreenSize; it is sent with the analytics
     * camera events and read when sizing windows 806 and 813.
     */
    int cameraWidth;
    int cameraHeight;
    private ImageView cameraToggleView;
    private View cameraContainer;
    private View quickPanelView;
    private RemoteViews notificationViews;
    private AlertDialog exitDialog;
    private AlertDialog micDialog;
    private boolean headsetReceiverRegistered;
    private boolean serviceBound;
    /**
     * Stream-timer thread. Its loop keeps running only while this field still points to it, so
     * stopStreamTimer ends it by setting the field to null, and a later start can create a fresh
     * one.
     */
    private Thread startThread;
    /**
     * Viewer-count polling thread. startCounterThread starts no second thread while it is
     * non-null, and the thread clears it when its loop ends.
     */
    private Thread counterThread;
    private boolean virtualDisplayPaused;
    private View controlPanel;
    private TextView liveStatusText;
    private TextView titleView;
    private Button startButton;
    private Button actionButton;
    private AvtDevice device;
    /**
     * Created in onCreate with this service as the result callback, so CDN states reach onResult;
     * signInToCdn builds one if it is null.
     */
    CdnFactory cdnClient;
    private String cameraId;
    private TextureView previewTexture;
    private CameraCaptureSession captureSession;
    private CameraDevice cameraDevice;
    private Size previewSize;
    private CaptureRequest.Builder requestBuilder;
    private CaptureRequest captureRequest;
    /**
     * Mic hint last shown by checkMicVolume; a hint is posted only when the newly computed state
     * differs. Starting at 1003 means a first check that finds the mic on with audible volume
     * shows nothing.
     */
    private int callingStateA = 1003;
    private int micMode = 1001;
    private int bcStateCode = 1002;
    /**
     * Last state passed to onResult. The stream timer counts seconds only while it is 203, and
     * onShow enables the live button only at 203.
     */
    int cdnState = 0;
    /**
     * Set when camera2 rejects the camera id in openCamera; from then on startCameraPreview goes
     * straight to the android.hardware.Camera path.
     */
    private boolean cameraFailed = false;
    private CameraPreview cameraPreview = null;
    /**
     * One permit guarding camera open and close. openCamera takes it and the state callback gives
     * it back, so closeCamera blocks until a pending open has reported.
     */
    private final Semaphore cameraLock = new Semaphore(1);
    /**
     * Move events counted since the quick icon was pressed; above dragThreshold the gesture counts
     * as a drag and onClick ignores the click that follows.
     */
    private int dragMoveCount = 0;
    /**
     * Status bar height in pixels, set through initalStatusBarHeight and added to both band limits
     * in updateLayoutSizes; 50 until the binder sets it.
     */
    int margin = 50;
    private View canvasRotationIn = null;
    private View bottomSpinner = null;
    /**
     * Grows by 0.033 on each 33 ms tick of the rotation thread and is not reset, so the spinners
     * resume at their last angle when the panel shows again.
     */
    private float rotationLevel = 0.0F;
    /**
     * Last STREAM_MUSIC volume read. VolumeObserver compares new readings with it so
     * checkMicVolume runs only when volume crosses zero.
     */
    private int lastVolume = 0;
    /**
     * True while a headset is plugged (HEADSET_PLUG state 1); checkMicVolume then picks the
     * headphone hint instead of one based on volume.
     */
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
    /**
     * How new chat lines reach the one-line bubble. 1001 shows each at once; 1002, set while the
     * quick icon is held, queues up to 15; 1003, set on release, replaces the newest queued line
     * until flushPendingMessages drains the queue and sets 1001 again.
     */
    private int chatMessageMode = 1001;
    private boolean autoScroll = true;
    /**
     * Time after which the resetHideTimer thread hides the bubble; each shown line or count pushes
     * it 2 seconds forward.
     */
    private long messageDeadline = 0;
    /**
     * True while the hide-timer thread is running, so resetHideTimer starts at most one such
     * thread and later calls only move the deadline.
     */
    private boolean broadcastFlag = false;
    /**
     * Chat lines waiting for the bubble. It is read and written under its own lock, because
     * flushPendingMessages drains it on a background thread while addTimestampedMessage adds to
     * it.
     */
    private final ArrayList<String> pendingMessages = new ArrayList<>();
    private int currentStyle = volumeIconIds[0];
    /**
     * Alternates on each texture size change while preview window 805 exists: false resizes window
     * 805 to the texture and sets it true; true moves window 805 to the camera window's corner and
     * sets it false.
     */
    private boolean chatVisible = false;
    /**
     * Camera window size in pixels, taken from the texture size, saved preferences or
     * choosePreviewSize; savePosition stores it when a resize ends.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;
    private ServiceScreenStreamer.VolumeObserver volumeObserver = null;
    /**
     * Phone state kept by PhoneCallListener: 1001 idle, 1002 ringing, 1003 off hook.
     */
    private int callState = 1001;
    /**
     * The user's camera toggle. toggleCamera flips it, and setupStreamingMode reopens window 804
     * when it is set.
     */
    private boolean cameraOpened = false;
    private boolean micOn = false;
    String broadcastTitle = "";
    String gameName = "";
    /**
     * Saved top-left of the camera window, written by onMove and read by getParams when the window
     * is not flipped.
     */
    private float anchorX = 0.0F;
    private float anchorY = 0.0F;
    /**
     * Top-left of the quick icon in pixels; getParams recomputes it from the ratios below or from
     * the saved position.
     */
    private float smallX = 10.0F;
    private float smallY = 30.0F;
    private final int frameRate = 60;
    /**
     * Center of the quick icon as a fraction of display width and height, set by onMove and by the
     * edge snap on release. -1 in both means no ratio yet, and getParams then loads the saved
     * position.
     */
    private float previewRatioX = -1.0F;
    private float previewRatioY = -1.0F;
    /**
     * 100 idle, 101 once setupStreamingMode shows the panel, 102 after onLeaveApp. redrawPanels
     * rebuilds the panel only at 101, and leaving for another screen sets 100.
     */
    private int appState = 100;
    /**
     * Number of current bindings: onBind and onRebind add one, onUnbind takes one off.
     */
    private int bindCount = 0;
    private TelephonyManager telephonyManager = null;
    private PhoneCallListener phoneCallListener = null;
    /**
     * Vertical limits of the strip where a tap on the panel's outer area closes the panel;
     * updateLayoutSizes sets them on each press.
     */
    private int topBandY = 0;
    private int bottomBandY = 0;
    /**
     * Whether the last press on the panel's outer area fell outside the strip; when true the
     * matching release closes nothing.
     */
    private boolean touchOutsideBand = false;
    private TextView cdnNameText = null;
    /**
     * Seconds of live time counted by the stream timer; -1 before counting starts, which keeps the
     * timer label blank.
     */
    private long elapsedSeconds = -1;
    /**
     * Milliseconds the camera was open during the current broadcast: startStreaming zeroes it, and
     * closing the camera or ending the stream adds to it.
     */
    private long accumulatedTime = 0;
    private long cameraOpenStart = 0;
    /**
     * Wall-clock start of the current broadcast in milliseconds; 0 before the first one, which
     * makes handleStreamEnded fall back to counted seconds.
     */
    private long streamStartMillis = 0;
    /**
     * True while the stream-timer thread runs; the thread sets it when it starts and
     * stopStreamTimer clears it.
     */
    private boolean isBroadcasting = false;
    private int dragThreshold = 10;
    private boolean notificationTimerEnabled = false;
    /**
     * Latest send rate, never below 0, shown in the panel and returned by the binder's getBitrate.
     */
    private double uploadBitrateKbps = 0.0D;
    /**
     * Latest first rate value from onRtmpBitrate (logged as receive rate); -1 before any sample
     * and 0 after onResult 200.
     */
    private double fps = -1;
    private boolean isFlipped = false;
    /**
     * Time of the first tap on the camera window; a second tap within 1200 ms flips the window to
     * full screen.
     */
    private long lastTapMillis = 0;
    /**
     * True from when the control panel is created until onLeaveApp; PhoneCallListener and the
     * listener restart in stopListenThread check it.
     */
    private boolean appForeground = false;
    /**
     * Control-panel tutorial: 0 not shown, 1 to 3 the steps, 4 finished. During steps 1 to 3 keys
     * are consumed, the quick icon is pinned to the corner and its clicks only advance the
     * tutorial.
     */
    private int tutorialStep = 0;
    /**
     * Whether connectivityReceiver is registered, so handleStreamEnded and onDestroy unregister it
     * only once.
     */
    private boolean receiverRegistered = false;
    /**
     * Read from settings when a stream is started from the ready state; it decides whether ending
     * plays the countdown before handleStreamEnded.
     */
    private boolean personalEndingEnabled = false;
    /**
     * Countdown of the personal ending; non-null while it runs, which keeps onShow from enabling
     * the live button, and cleared when it finishes.
     */
    private CountDownTimer countdownTimer = null;
    /**
     * Loop flag of the panel-rotation thread: startPanelRotation sets it and stopPanelRotation
     * clears it.
     */
    private boolean panelRotating;
    private boolean liveButtonEnabled;
    /**
     * Binder returned by onBind. Its calls run on the caller's thread, a binder thread for calls
     * from another process; focusWindow alone posts to the main looper, the rest act directly.
     */
    private final AIDLScreenStreamer.Stub binder = new AbstractScreenStreamerStub()
    {
      final ServiceScreenStreamer service = ServiceScreenStreamer.this;

      @Override
      public void closeAllWindow()
      {
        this.service.closeAllWindows();
      }

      @Override
      public void closeCamera()
      {
        this.service.stopCameraPreview();
      }

      @Override
      public void closeWindow(int windowId)
      {
        this.service.closeWindow(windowId);
      }

      @Override
      public void focusWindow(final int windowId)
      {
        // Window focus changes views, so it is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
          @Override
          public void run()
          {
            service.focusWindow(windowId);
          }
        });
      }

      @Override
      public void initScreenSize(int width, int height)
      {
        // Only stored for window sizing and analytics; nothing is laid out again here.
        this.service.cameraWidth = width;
        this.service.cameraHeight = height;
      }

      @Override
      public void initalStatusBarHeight(int height)
      {
        // The height arrives in dp and is converted to pixels before being stored as margin.
        this.service.margin = this.service.dpToPx(height);
      }

      @Override
      public boolean isCameraOpened()
      {
        return this.service.isCameraOpen();
      }

      @Override
      public boolean isWindowExist(int windowId)
      {
        return this.service.isWindowOpen(windowId);
      }

      @Override
      public void isLandScape(boolean landscape)
      {
        this.service.setLandscapeMode(landscape);
      }

      @Override
      public void leaveService()
      {
        this.service.onLeaveApp();
      }

      @Override
      public void modifyDescription(String description)
      {
        // The description argument is not stored; the popup is redrawn from broadcastTitle.
        this.service.refreshPopupView();
      }

      @Override
      public void setBraodcastTitle(String title)
        throws RemoteException
      {
        // The title is cut to the CDN's length limit, cached for that CDN, shown and sent with
        // setting key 1. Example: limit 100 and a 130-character title keeps the first 100
        // characters; a limit of 0 or less, or a null title, passes the title through unchanged.
        int switchState = this.service.cdnClient.getSwitchState(79111);
        int limit = this.service.cdnClient.getTitleLengthLimit(switchState);
        if ((limit > 0) && (title != null) && (title.length() > limit)) {
          this.service.broadcastTitle = title.substring(0, limit);
        } else {
          this.service.broadcastTitle = title;
        }
        O111Settings.getInstance(this.service.getBaseContext()).putCachedCdnTitle(switchState, this.service.broadcastTitle);
        this.service.refreshControlPanel();
        if (switchState == 2) {
          this.service.cdnClient.updateCdnSetting2(1, this.service.broadcastTitle);
        } else {
          this.service.cdnClient.updateCdnSetting2(1, this.service.broadcastTitle);
        }
      }

      @Override
      public void setGameName(String name)
      {
        // The name is pushed to the CDN at once only for CDN index 0; gameName is also used in
        // share text and passed to the title editor.
        this.service.gameName = name;
        if (this.service.cdnClient.getSwitchState(79111) == 0) {
          this.service.sendGameNameToCdn();
        }
      }

      @Override
      public void shareScreen()
      {
        this.service.beginStreaming();
      }

      @Override
      public void stopAll()
      {
        this.service.handleStreamEnded();
      }

      @Override
      public void showFullScreenWindow()
      {
        this.service.setupStreamingMode();
      }

      @Override
      public void showWindow(int windowId)
      {
        this.service.showWindow(windowId);
      }

      @Override
      public void signInToCdn(int cdn)
      {
        // Clears the title, then does nothing more in the socket-test build. The CDN is set only
        // when none is selected yet (switch state -1), and refreshTitle runs before the connection
        // so cached titles show meanwhile.
        this.service.broadcastTitle = "";
        if (this.service.getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
          return;
        }
        if (this.service.cdnClient == null) {
          this.service.cdnClient = new CdnFactory(this.service.getBaseContext(), this.service);
        }
        if (this.service.cdnClient.getSwitchState(79111) == -1) {
          this.service.cdnClient.setCdn(cdn);
        }
        this.service.refreshTitle();
        // On connection it calls initCdnAndStart; a failure is only logged.
        this.service.cdnClient.launchForSwitch(79111, new ConnectCallback()
        {
          @Override
          public void onConnected()
          {
            service.initCdnAndStart();
          }

          @Override
          public void onConnectFailed()
          {
            Log.e("ServiceScreenStreamer", "no connection");
          }
        });
      }

      @Override
      public void signOutFromCdn()
      {
        // Leaves the chat room only when initCdnAndStart would have joined it on connect,
        // disconnects, and then resets chat lines, windows, recorder, counters, button, panel and
        // notification.
        if (this.service.getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
          return;
        }
        if (this.service.cdnClient != null)
        {
          if ((this.service.cdnClient.isSupportChatRoom()) && (!this.service.getResources().getBoolean(R.bool.feature_enable_chat_room_only_when_streaming))) {
            this.service.cdnClient.partChannel();
          }
          this.service.cdnClient.disconnect();
        }
        if (this.service.chatMessages != null) {
          this.service.chatMessages.clear();
        }
        // 401 is the state onResult handles as sign-in required.
        this.service.cdnState = 401;
        this.service.closeAllWindows();
        this.service.stopAudioRecorder();
        ServiceScreenStreamer localServiceScreenStreamer = this.service;
        // The chained assignment sets all three counters to 0.
        localServiceScreenStreamer.viewerCount = localServiceScreenStreamer.likeCount = localServiceScreenStreamer.dislikeCount = 0;
        this.service.updateCdnLabel();
        this.service.setLiveButtonEnabled(false);
        this.service.refreshControlPanel();
        this.service.updateNotification();
      }

      @Override
      public void unfocusWindow(int windowId)
      {
        this.service.unfocusWindow(windowId);
      }


      public IAVerStreamer.EnumRtmpStatus getRtmpStatus() {
          return rtmpStatus;
      }

      public void startPreview() {
      }

      @Override
      public double getBitrate() {
          // Send rate from the last onRtmpBitrate sample, logged there as kbps.
          return uploadBitrateKbps;
      }

      @Override
      public double getFps() {
          return fps;
      }

      @Override
      public byte getBcStateCode() {
          // The cast keeps the low 8 bits, so 1002 comes out as -22 and 1003 as -21.
          return (byte) bcStateCode;
      }
    };
    /**
     * Only logs. It is bound in onCreate and unbound in onDestroy under the same accessibility
     * feature flag.
     */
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
    /**
     * Handles configuration changes and three in-app actions, all registered in onCreate; the
     * notification's buttons send STOP_BROADCAST, LEAVE_APP and SHOW_FULL_SCREEN.
     */
    private final BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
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
                            // In landscape the camera window's ratio is preview width over height;
                            // when an android.hardware.Camera preview exists, the ratio is
                            // replaced by the display's width over height and the preview's aspect
                            // is set from its current size.
                            if (previewSize != null) {
                                window.touchInfo.ratio = ((float) previewSize.getWidth() / (float) previewSize.getHeight());
                            }

                            if (cameraPreview != null) {
                                window.touchInfo.ratio = ((float) getDisplayDimension(true) / (float) getDisplayDimension(false));
                                cameraPreview.setAspectRatio(cameraPreview.getWidth(), cameraPreview.getHeight());
                            }
                        } else {
                            // Portrait uses the inverse ratio, preview height over width, with the
                            // same display-ratio override and swapped preview sides.
                            if (previewSize != null) {
                                window.touchInfo.ratio = ((float) previewSize.getHeight() / (float) previewSize.getWidth());
                            }

                            if (cameraPreview != null) {
                                window.touchInfo.ratio = ((float) getDisplayDimension(true) / (float) getDisplayDimension(false));
                                cameraPreview.setAspectRatio(cameraPreview.getHeight(), cameraPreview.getWidth());
                            }
                        }
                    }

                    // Windows are laid out again so getParams reads the new display size: the
                    // camera window, the mic banner matching micMode, the panel, the live
                    // indicator while live, and the network tip.
                    refreshWindow(804);
                    updateWindowSize(804);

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
                    if (isLiveRunning()) {
                        refreshWindow(801);
                    }

                    refreshWindow(821);
                    break;
                case "com.sollalor.screenstreamer.STOP_BROADCAST":
                    handleStreamEnded();
                    break;
                case "com.sollalor.screenstreamer.LEAVE_APP":
                    // Offered only when not live; while live the notification's close icon carries
                    // no intent.
                    if (!isLiveStreaming()) {
                        analyticsHelper.sendClickAction(R.string.ga_label_stream_control_leave);
                        showLeaveDialog();
                    }
                    break;
                case "com.sollalor.screenstreamer.SHOW_FULL_SCREEN":
                    StreamerApplication application = (StreamerApplication) getApplication();
                    // Shown only when the CDN is authorized and a game is selected; the panel is
                    // then unfocused and hidden after 2 seconds by unfocusWindowDelayed.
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
    /**
     * Registered for HEADSET_PLUG in registerHeadsetReceiver. Extra state 1 means plugged; the
     * music volume is read again and checkMicVolume chooses the hint.
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Read before the action check; the receiver is registered only for HEADSET_PLUG,
            // whose broadcasts carry this extra.
            int intExtra = intent.getExtras().getInt("state");
            if (audioManager == null) {
                Log.w("ServiceScreenStreamer", "mAudioManager=null");
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
            lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (!action.equals("android.intent.action.HEADSET_PLUG")) {
                return;
            }
            if (intExtra == 1) {
                dontShowLarge = true;
            } else {
                dontShowLarge = false;
            }

            checkMicVolume();
        }
    };
    /**
     * Registered by startStreaming and removed by handleStreamEnded or onDestroy. Loss of
     * connectivity schedules NETWORK_DISCONNECT after the resource timeout unless one is pending,
     * and a CONNECTED state cancels it, so a drop shorter than the timeout does not end the
     * stream.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    Log.d("ServiceScreenStreamer", "no connectivity");
                    if (!streamHandler.hasMessages(NETWORK_DISCONNECT)) {
                        Log.v("ServiceScreenStreamer", "send network disconnected");
                        streamHandler.sendEmptyMessageDelayed(NETWORK_DISCONNECT, getResources().getInteger(R.integer.default_network_disconnect_timeout));
                        return;
                    }
                    return;
                }
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.getState() != null) {
                    switch (activeNetworkInfo.getState()) {
                        case CONNECTED:
                            Log.d("ServiceScreenStreamer", "connected " + activeNetworkInfo.getTypeName());
                            streamHandler.removeMessages(NETWORK_DISCONNECT);
                            return;
                        case DISCONNECTED:
                            if (!streamHandler.hasMessages(NETWORK_DISCONNECT)) {
                                Log.v("ServiceScreenStreamer", "network disconnected");
                                streamHandler.sendEmptyMessageDelayed(NETWORK_DISCONNECT, getResources().getInteger(R.integer.default_network_disconnect_timeout));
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
    /**
     * Set by startStreaming when chat is joined only while streaming, so refreshChatRoom builds
     * the chat layout; the delayed start runnable clears it.
     */
    private boolean chatOnlyWhenStreaming = false;
    /**
     * Passed to setLiveButtonEnabled when the panel is built, and shows the notification's stop
     * icon when true.
     */
    private boolean chatVisible2 = false;

    /**
     * Watches every Settings.System change and calls checkMicVolume only when music volume crosses
     * zero. Example: 0 to 5 checks, 5 to 0 checks, 3 to 4 only updates lastVolume.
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
        public void onChange(boolean z) {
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

    /**
     * Consumes every touch during step 1. In step 2 a release hides the second overlay and shows
     * step 3; in step 3 a release hides it, saves the tutorial as done, logs completion, sets step
     * 4 and focuses the panel.
     */
    private final View.OnTouchListener tutorialTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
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
                        O111Settings.getInstance(getBaseContext()).setControlPanelTutorialDone();
                        analyticsHelper.logEvent("tutorial_complete", null);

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
    /**
     * Drives the camera2 preview: openCamera runs once the texture has a surface, and size changes
     * resize the border and preview window and apply the transform again.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
            openCamera(i, i2);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
            // The border follows the texture size so it frames the preview.
            View findViewById = cameraContainer.findViewById(R.id.relative_camera_border);
            if (findViewById != null) {
                findViewById.getLayoutParams().width = i;
                findViewById.getLayoutParams().height = i2;
            }

            Window window = getWindow(805);
            Window window2 = getWindow(804);
            previewWidth = i;
            previewHeight = i2;

            // Only while preview window 805 exists; the branch alternates on chatVisible, see that
            // field.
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
            // Returning true lets the platform release the SurfaceTexture after this call.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };
    /**
     * Every callback gives back the permit openCamera took. onOpened keeps the device and builds
     * the preview session; onError closes the device and tries the android.hardware.Camera preview
     * instead.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            cameraLock.release();
            ServiceScreenStreamer.this.cameraDevice = cameraDevice;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            cameraLock.release();
            // A disconnected device is closed and dropped; no fallback preview is tried.
            cameraDevice.close();
            ServiceScreenStreamer.this.cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {
            cameraLock.release();
            Log.e("cameratag", "onError: " + i);
            cameraDevice.close();
            ServiceScreenStreamer.this.cameraDevice = null;
            setupCameraPreview();
        }
    };
    private boolean personalEndingPlaying = false;
    int viewerCount = 0;
    int likeCount = 0;
    int dislikeCount = 0;
    /**
     * Screen-dim wake lock held during a broadcast when the wake-lock feature is on.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Resets the chat list with a welcome line when a chat room is joined.
     */
    private final CdnClient.ChatRoomCallback cdnStateListener = new CdnClient.ChatRoomCallback() {
        @Override
        public void onJoined(String roomId) {
            if (chatMessages != null) {
                chatMessages.clear();
            }
            // The welcome line is added without a timestamp.
            addTimestampedMessage(getString(R.string.chat_room_welcome_message), false);
        }

        @Override
        public void onParted(String roomId) {
        }
    };
    /**
     * Member joins become timestamped lines of nickname and avatar. A message with null text
     * clears the list and adds a notice; other text is not added here.
     */
    private final CdnClient.ChatListener cdnEventListener = new CdnClient.ChatListener() {
        @Override
        public void onMemberJoined(String roomId, MemberInfo member) {
            addChatMessage(String.format("%s: %s", member.nickname, member.avatar));
        }

        @Override
        public void onMessage(String roomId, String text) {
            if (text == null) {
                Log.w("ServiceScreenStreamer", "clear all chats");
                chatMessages.clear();
                addTimestampedMessage("Mod has clear the chat room", false);
            }
        }
    };

	// maps the microphone level (0..100) to one of the volume icons
	@Override
	protected void onVolume(Integer volumeLevel) {
		// Returns when window 806 is missing or its visibility field is 0, the value of
		// View.VISIBLE.
		Window window = getWindow(806);
		if(window == null || window.visibility == View.VISIBLE)
			return;

		// Maps level 0 to 100 onto indexes 0 to 8, rounding up. Example: 50 gives 4.0 and index 4,
		// 51 gives 4.08 and index 5, 100 gives 8. The index is in range only for levels 0 to 100.
		final double ratio = ((double) volumeLevel) / 100;
		final double index = (volumeIconIds.length - 1) * ratio;
		final int calIndex = (int) Math.ceil(index);

		// The icon changes only when the target drawable differs; outside mic mode 1001 the silent
		// icon is used whatever the level. The change is posted to the main looper, where views
		// must be touched.
		if(currentStyle != volumeIconIds[calIndex]) {
			if(micMode == 1001)
				currentStyle = volumeIconIds[calIndex];
			else
				currentStyle = volumeIconIds[0];

			if(liveImage != null) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						liveImage.setImageResource(currentStyle);
					}
				});
			}
		}
	}

	/**
	 * Receives CDN states. The resource delay is clamped to at least 1 ms, and cdnState is stored
	 * before the switch, so other code sees the state even for codes with no case here.
	 */
	@Override
	public void onResult(int state, String msg) {
		Handler handler = new Handler(Looper.getMainLooper());
		int delay = getResources().getInteger(R.integer.feature_delay_enable_stream_button);
		if(delay <= 0) delay = 1;

		cdnState = state;
		switch (state) {
			// 200, the RTMP URL is ready: rates are zeroed, the URL goes to the streamer, the
			// state becomes ready (1002), and startStreaming runs after the delay with the
			// mobile-data warning skipped.
			case 200:
				fps = 0;
				uploadBitrateKbps = 0;
				setGStreamerRtmpUrl(cdnClient.getRtmpUrl());
				Log.v("ServiceScreenStreamer", "ready RTMP url = " + getGStreamerRtmpUrl());
				setStreamState(1002);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startStreaming(true);
					}
				}, delay);

				// Titles are loaded only when none is set yet.
				if(broadcastTitle == null || broadcastTitle.isEmpty()) {
					refreshTitle();
				}
				break;

			// 401, the CDN needs sign-in: only the labels and title are refreshed.
			case 401:
				Log.w("ServiceScreenStreamer", "FIXME: SIGN_IN_REQUIRED");
				updateCdnLabel();
				refreshTitle();
				break;

			case 302:
			case 304:
				updateCdnLabel();
				break;

			// 205, the stream ended: HDR is turned off, state 1004 set, and the end toast shown
			// unless the status says the URL was bad or the stream never started. The timer,
			// pending network messages and the tip are then cleared.
			case 205:
				if(rtmpStatus != null) {
					Log.v("ServiceScreenStreamer", String.format("rtmp status: 0x%x", rtmpStatus.value()));
				}
				((StreamerApplication) getApplication()).setHdrEnabled(false);
				setStreamState(1004);
				refreshPopupView();

				if(rtmpStatus != null && !rtmpStatus.equals(IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_RTMP_URL_ERROR) &&
						!rtmpStatus.equals(IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_READY_TO_START)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							AvtToast.makeText(getBaseContext(), R.string.toast_end, Toast.LENGTH_LONG).show();
						}
					});
				}

				stopStreamTimer();
				if(streamHandler != null) {
					streamHandler.removeMessages(NETWORK_COULD_BE_UNSTABLE);
					streamHandler.removeMessages(NETWORK_DISCONNECT);
				}
				hideWindow(821);
				break;

			// 203, the stream is live: HDR is on, and on the main thread a toast shows and window
			// 813 is laid out again. For CDN index 1 startStreaming runs again; other CDNs enable
			// the live button after the delay.
			case 203:
				((StreamerApplication) getApplication()).setHdrEnabled(true);

				handler.post(new Runnable() {
					@Override
					public void run() {
						AvtToast.makeText(ServiceScreenStreamer.this, getString(R.string.toast_live), Toast.LENGTH_SHORT).show();
						refreshWindow(813);

						if(cdnClient.getSwitchState(79111) != 1) {
							enableLiveButtonDelayed();
						} else {
							startStreaming(true);
						}
					}
				});

				updateNotification();
				break;

			case 202:
				refreshPopupView();
				break;

			// 404: the share button is enabled only when the CDN has a status bundle; the
			// socket-test build always enables it.
			case 404:
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(controlPanel == null) {
							return;
						}

						View fullShareButton = controlPanel.findViewById(R.id.button_fullscreen_share);
						if(fullShareButton != null) {
							fullShareButton.setEnabled(cdnClient != null && cdnClient.getStatusBundle() != null);
							if(getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
								fullShareButton.setEnabled(true);
							}
						}
					}
				});
				break;

			// 511, starting timed out: network messages and the tip are cleared, streaming and the
			// timer stop, and startStreaming is tried again after the delay.
			case 511:
				Log.w("ServiceScreenStreamer", "CDN start stream timeout");

				if(streamHandler != null) {
					streamHandler.removeMessages(NETWORK_COULD_BE_UNSTABLE);
					streamHandler.removeMessages(NETWORK_DISCONNECT);
				}
				hideWindow(821);

				stopStreaming();
				stopStreamTimer();

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startStreaming(true);
					}
				}, delay);
				break;

			// 502, a timeout: streaming stops, the state becomes 1005, the end toast shows, and
			// after the delay streaming starts again and window 813 is laid out again.
			case 502:
				Log.w("ServiceScreenStreamer", "STATE_YOUTUBE_TIME_OUT");
				stopStreaming();
				setStreamState(1005);
				stopStreamTimer();
				handler.post(new Runnable() {
					@Override
					public void run() {
						AvtToast.makeText(getBaseContext(), R.string.toast_end, Toast.LENGTH_LONG).show();
					}
				});
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startStreaming(true);
						refreshWindow(813);
					}
				}, delay);
				break;

			// 501: the share button is disabled, except in the socket-test build.
			case 501:
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(controlPanel == null) {
							return;
						}

						View fullShareButton = controlPanel.findViewById(R.id.button_fullscreen_share);
						if(fullShareButton != null) {
							fullShareButton.setEnabled(false);
							if(getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
								fullShareButton.setEnabled(true);
							}
						}
					}
				});
				break;

			// 321 and 322 are only kept in cdnState.
			case 321:
			case 322:
				break;
		}
	}

	/**
	 * Starts capture in the parent, then shows the 1 dp live-indicator window 801. In the
	 * socket-test build the quick icon and live button switch to streaming and
	 * startStreaming(false) runs.
	 */
	@Override
	public void startShareScreen() {
		super.startShareScreen();
		showWindow(801);
		if(getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					setSmallIconState(true);
					if(controlPanel != null) {
						ImageView imageView = controlPanel.findViewById(R.id.image_live);
						if(imageView != null) {
							imageView.setImageResource(R.drawable.control_panel_button_stream_off);
						}
					}
					startStreaming(false);
				}
			});
		}
	}

	/**
	 * Stops capture in the parent, then hides window 801 on the main thread; the socket-test build
	 * also restores the idle images and calls startStreaming(false).
	 */
	@Override
	protected void stopShareScreen() {
		super.stopShareScreen();
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				hideWindow(801);
			}
		});

		if(getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(controlPanel != null) {
						ImageView imageView = (ImageView) controlPanel.findViewById(R.id.image_live);
						if (imageView != null) {
							imageView.setImageResource(R.drawable.control_panel_button_stream_on);
						}
					}
					startStreaming(false);
					setSmallIconState(false);
				}
			});
		}
	}

	/**
	 * Runs once the CDN connection is up, from signInToCdn or the rebind in setupStreamingMode.
	 * Analytics gets the active CDN, chat listeners are set, the channel is joined unless chat is
	 * joined only while streaming, and labels, title and notification refresh.
	 */
	final void initCdnAndStart() {
		if(getResources().getBoolean(R.bool.feature_firebase_analytics)) {
			int cdn = -1;
			if(cdnClient != null) {
				cdn = cdnClient.getSwitchState(79111);
			}
			analyticsHelper.changeActiveCdn(cdn);
		}

		if(cdnClient != null && cdnClient.isSupportChatRoom()) {
			cdnClient.setChatRoomCallback(cdnStateListener);
			cdnClient.setChatListener(cdnEventListener);
			if(!getResources().getBoolean(R.bool.feature_enable_chat_room_only_when_streaming)) {
				// joinChannel runs on a new thread and is not awaited; the join is reported
				// through cdnStateListener.
				new Thread(new Runnable() {
					@Override
					public void run() {cdnClient.joinChannel();
					}
				}).start();
			}
		}

		refreshChatRoom();
		updateCdnLabel();
		refreshTitle();
		updateNotification();
	}

	/**
	 * Records the id, then asks the window framework to show it. A RuntimeException from show is
	 * logged and returns before any ordering, and the id stays recorded.
	 */
	private void showWindow(int aWindowID) {
		if (!windowIds.contains(aWindowID)) {
			windowIds.add(aWindowID);
		}

		try {
			show(aWindowID);
		} catch (java.lang.RuntimeException e) {
			Log.e("ServiceScreenStreamer", "showStandOutWindow: " + e.getMessage());
			return;
		}

		// With window sorting on and the quick button shown, the chat bubble 822 and quick icon
		// 809 are raised above the window just shown; showing 809, 813 or 821 skips this, and 822
		// is not raised over itself.
		if(!getResources().getBoolean(R.bool.feature_enable_sort_window)) {
			return;
		}

		O111Settings settings = O111Settings.getInstance(getApplicationContext());
		if(getResources().getBoolean(R.bool.feature_enable_sort_camera)) {
			// This camera branch only logs.
			if (cameraOpened && windowIds.contains(804) && aWindowID != 804) {
				Log.w("ServiceScreenStreamer", "FIXME: can't close open suddenly");
			}
		}

		if(settings.isShowQuickButton()) {
			if (aWindowID != 809 &&
					aWindowID != 813 && aWindowID != 821) {
				if (windowIds.contains(822) && aWindowID != 822) {
					bringToFront(822);
				}

				if (windowIds.contains(809)) {
					bringToFront(809);
				}
			}
		}
	}

	/**
	 * Ids that were not recorded are ignored, so closing the same id twice does nothing the second
	 * time.
	 */
	private void closeWindow(int aWindowID) {
		if(windowIds.contains(aWindowID)) {
			close(aWindowID);
			windowIds.remove(aWindowID);
		}
	}

	/**
	 * closeAll runs only when some id is recorded.
	 */
	final void closeAllWindows() {
		if (!windowIds.isEmpty()) {
			closeAll();
			windowIds.clear();
		} else {
			Log.w("ServiceScreenStreamer", "aWindowID is empty");
		}
	}

	private boolean isWindowOpen(int aWindowID) {
		return windowIds.contains(aWindowID);
	}

	/**
	 * Acts only when the window exists and its visibility field is not 0. The window is hidden,
	 * and closed as well if the field is still not 0 afterwards.
	 */
	private void hideWindow(int aWindowID) {
		if (getWindow(aWindowID) != null
				&& getWindow(aWindowID).visibility != View.VISIBLE) {
			hide(aWindowID);
			if (getWindow(aWindowID).visibility != View.VISIBLE )
				close(aWindowID);
		}
	}

	/**
	 * Hides the panel and its popup; when not live the chat bubble, quick icon and recorder go
	 * too, while a live stream keeps them.
	 */
	private void hideStreamingWindows() {
		hideWindow(806);
		setPopupTouchVisible(false);
		if(!isLiveRunning()) {
			closeWindow(822);
			closeWindow(809);
			stopAudioRecorder();
		}
	}

	private void focusWindow(int aWindowID) {
		if (getWindow(aWindowID) != null)
			focus(aWindowID);
	}

	private void unfocusWindow(int aWindowID) {
		if (getWindow(aWindowID) != null)
			unfocus(aWindowID);
	}

	/**
	 * Shows the streaming UI. appState 101 lets redrawPanels rebuild later; the app mode is
	 * switched, the CDN rebound if it lost its binding, and the orientation locked to sensor
	 * landscape when set. Then the bubble and quick icon, the panel, the camera window if the
	 * camera is on, and the tip are shown, and the recorder starts before the mic check.
	 */
	final void setupStreamingMode() {
		appState = 101;
		StreamerApplication application = (StreamerApplication) getApplication();
		if(application.getAppMode() != 79111) {
			application.setAppMode(79111);
			if(analyticsHelper != null) {
				analyticsHelper.changeAppMode(79111);
			}
		}

		O111Settings settings = O111Settings.getInstance(getApplicationContext());

		if(cdnClient != null && !cdnClient.isBound()) {
			Log.w("ServiceScreenStreamer", "try to bind back CDN");
			cdnClient.launchForSwitch(79111, new ConnectCallback() {
				@Override
				public void onConnected() {
					initCdnAndStart();
				}
				@Override
				public void onConnectFailed() {
					Log.e("ServiceScreenStreamer", "no connection");
				}
			});
		}

		if(settings.isLandscapeLockEnabled()) {
			setOverlayOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setOverlayOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		if(settings.isShowQuickButton()) {
			// The bubble opens only when chat lines or viewer info are to be shown.
			if (settings.isShowChatMessage() || settings.isShowViewerInfo()) {
				if (!windowIds.contains(822)) {
					showWindow(822);
				}
				// init state
				chatMessageMode = 1001;
			}
			// Draining the queue also sets chatMessageMode back to 1001 when it is empty.
			flushPendingMessages();
		}

		updateChatRoomView();
		showWindow(806);
		refreshWindow(806);
		setLiveButtonEnabled(chatVisible2);
		if(settings.isShowQuickButton()) {
			showWindow(809);
			// Without window sorting, showWindow does not reorder, so the quick icon is raised
			// here.
			if(!getResources().getBoolean(R.bool.feature_enable_sort_window)) {
				bringToFront(809);
			}
		}
		updateNotification();

		if(cameraOpened) {
			showWindow(804);
		}

		// The tip is raised when its visibility field is not 0.
		if(getWindow(821) != null &&
				getWindow(821).visibility != View.VISIBLE) {
			bringToFront(821);
		}

		startAudioRecorder();
		checkMicVolume();
	}

	/**
	 * Unfocus is posted now and hide after 2 seconds, so the window stays visible briefly.
	 */
	private void unfocusWindowDelayed(final int aWindowID) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				unfocusWindow(aWindowID);
			}
		});
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideWindow(aWindowID);
			}
		}, 2 * 1000);
	}

	/**
	 * Below Lollipop the service stops itself. The notification channel is made before any
	 * notification, and the CDN client, handler, analytics and UVC helper exist before the
	 * receivers that use them are registered.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			stopSelf();
			return;
		}

		createNotificationChannel();
		((StreamerApplication) getApplication()).setMultiWindowEnabled(true);
		dragThreshold = getResources().getInteger(R.integer.default_drag_threshold);
		notificationTimerEnabled = getResources().getBoolean(R.bool.feature_enable_notification_timer);
		device = AvtDevice.init(this);
		// this is the CdnResultCallback, so states arrive in onResult.
		cdnClient = new CdnFactory(getBaseContext(), this);
		streamHandler = new StreamHandler(this);
		analyticsHelper = new AnalyticsHelper(this);
		uvcCameraHelper = new UvcCameraHelper(this);
		uvcCameraHelper.register();

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.CONFIGURATION_CHANGED");
		filter.addAction("com.sollalor.screenstreamer.LEAVE_APP");
		filter.addAction("com.sollalor.screenstreamer.STOP_BROADCAST");
		filter.addAction("com.sollalor.screenstreamer.SHOW_FULL_SCREEN");
		registerReceiver(configReceiver, filter);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		registerHeadsetReceiver();

		// The accessibility service is both bound and started when the feature is on.
		if(getResources().getBoolean(R.bool.feature_enable_accessibility)) {
			Intent intent = new Intent(this, ScreenAccessibilityService.class);
			bindService(intent, accessibilityConnection, Context.BIND_AUTO_CREATE);
			startService(intent);
		}
	}

	// listens for headset plug events and system volume changes
	private void registerHeadsetReceiver() {
		if(!headsetReceiverRegistered) {
			IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
			registerReceiver(headsetReceiver, filter);
			volumeObserver = new VolumeObserver(this, new Handler());
			getApplicationContext().getContentResolver()
					.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
		}
		headsetReceiverRegistered = true;
	}

	/**
	 * Mirror of registerHeadsetReceiver; a call while nothing is registered only clears the flag.
	 */
	private void unregisterHeadsetReceiver() {
		if(headsetReceiverRegistered) {
			unregisterReceiver(headsetReceiver);
			if(volumeObserver != null) {
				getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
				volumeObserver = null;
			}
		}
		headsetReceiverRegistered = false;
	}

	/**
	 * On O and later creates the silent channel that getPersistentNotification uses by the same
	 * id.
	 */
	private void createNotificationChannel() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("o111_streaming",
					getString(R.string.app_name_o111), NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(null, null);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if(manager != null) {
				manager.createNotificationChannel(channel);
			}
		}
	}

    @Override
    public String getAppName() {
        return getString(R.string.app_name);
    }

    private void startPanelRotation() {
        // Starts one spinner thread when the rotation feature is on; panelRotating both blocks a
        // second start and ends the loop.
        if (getResources().getBoolean(R.bool.feature_panel_rotation) && !panelRotating) {
            panelRotating = true;
            Thread spinning = new Thread(new Runnable() {
                @Override
                public void run() {
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    while (panelRotating) {
                        try {
                            Window controlPanel = getWindow(806);
                            // Spins only while window 806 exists and its visibility field is not
                            // 0.
                            if (controlPanel != null && controlPanel.visibility != 0) {
                                // About 0.033 per 33 ms tick, so rotationLevel grows by roughly 1.0
                                // per second. The inner view turns about 2 degrees a second, and
                                // the bottom spinner about 4 degrees a second the other way.
                                rotationLevel += 0.033F;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (canvasRotationIn != null) {
                                            canvasRotationIn.setRotation(rotationLevel * 2);
                                        }
                                    }
                                });
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (bottomSpinner != null) {
                                            bottomSpinner.setRotation(rotationLevel * -4);
                                        }

                                    }
                                });
                            }
                            // An interrupt is only logged and the loop goes on. Only clearing
                            // panelRotating stops the thread, which then exits within one tick.
                            Thread.sleep(33);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
            spinning.start();
        }

    }

    private void stopPanelRotation() {
        panelRotating = false;
    }

    /**
     * Shows or hides network tip 821 only in the normal or bitrate-warning RTMP states; other
     * states are logged and left alone.
     */
    private void showNetworkUnstable(final boolean show) {
        // Read into a local once, since onRtmpBitrate can replace the field.
        final IAVerStreamer.EnumRtmpStatus status = rtmpStatus;
        if (status == null) {
            Log.w(TAG, "stream not ready");
            return;
        }
        switch (status) {
            case RTMP_STATUS_NORMAL:
            case RTMP_STATUS_NET_BITRATE_WARNING:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (show) {
                            Log.w(TAG, "show network unstable");
                            showWindow(821);
                        } else if (getWindow(821) != null) {
                            hideWindow(821);
                        }
                    }
                });
                break;
            default:
                Log.w(TAG, String.format("stream not ready 0x%X", status.value()));
                break;
        }
    }

    /**
     * Ends the stream and shows the upload-unstable toast on the main thread.
     */
    private void showNetworkDisconnected() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "show network disconnected");
                handleStreamEnded();
                AvtToast.makeText(
                        getBaseContext(), R.string.network_tip_upload_unstable, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A service has no activity window, so the dialog needs an overlay window type:
     * TYPE_APPLICATION_OVERLAY on O and later, where the older type is refused, and
     * TYPE_SYSTEM_ALERT before.
     */
    private void showProgressDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog alert;
                alert = NetworkDisconnectedDialog.createDialog(getBaseContext());
                alert.setCanceledOnTouchOutside(false);
                if (alert.getWindow() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    } else {
                        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                }
                alert.show();
            }
        });
    }

    /**
     * Shows at most one mic banner: 815 for mode 1003 and 814 for 1002, each only while
     * bcStateCode is 1003; any other mode closes both.
     */
    private void updateMicButtons() {
        switch (micMode) {
            case 1003:
                if (bcStateCode == 1003) {
                    showWindow(815);
                } else {
                    closeWindow(815);
                }
                closeWindow(814);
                break;
            case 1002:
                if (bcStateCode == 1003) {
                    showWindow(814);
                } else {
                    closeWindow(814);
                }
                closeWindow(815);
                break;
            default:
                closeWindow(814);
                closeWindow(815);
                break;
        }
    }

    /**
     * Chooses a mic hint: 1004 if the mic is off, else 1001 with a headset, 1003 with music volume
     * above 0, 1002 at 0, and -1 otherwise. The icon is always refreshed, but a hint is posted
     * only for a new state; when not live it also needs window 806 and a mode other than 1002 or
     * 1003. Hint -1 is stored but shows nothing.
     */
    private void checkMicVolume() {
        if (audioManager == null) {
            Log.w(TAG, "no AudioManager");
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        int state;
        if (!micOn) {
            state = 1004;
        } else {
            if (dontShowLarge) {
                state = 1001;
            } else if (lastVolume >= 1) {
                state = 1003;
            } else if (lastVolume == 0) {
                state = 1002;
            } else {
                state = -1;
            }
        }
        updateMicIcon(micMode);
        if (callingStateA == state) {
            return;
        }

        Window window = getWindow(806);
        // While live the new state is always taken.
        if (bcStateCode == 1003) {

        } else if (window == null) {
            return;
        } else if (micMode == 1002 || micMode == 1003) {
            return;
        }
        callingStateA = state;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                switch (callingStateA) {
                    case 1002:
                        showMicDialog(getString(R.string.micro_no_volume));
                        break;
                    case 1004:
                        AvtToast.makeText(
                                getBaseContext(),
                                R.string.model_description4, Toast.LENGTH_LONG).show();
                        break;
                    case 1001:
                        showMicDialog(getString(R.string.micro_with_headphone));
                        break;
                    case 1003:
                        AvtToast.makeText(
                                getBaseContext(),
                                R.string.micro_with_volume, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }

    /**
     * Builds the informational mic dialog from its layout; OK dismisses it, and any earlier mic
     * dialog is dismissed before the new one shows as an overlay.
     */
    private void showMicDialog(String micInfo) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  //XML Layout to View Object 으로의 변환
        View dialogView = inflater.inflate(R.layout.dialog_microphone, null);
        if (dialogView != null) {
            View ok = dialogView.findViewById(R.id.text_micro_ok);
            if (ok != null) {
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        micDialog.dismiss();
                    }
                });
            }
            TextView description = (TextView) dialogView.findViewById(R.id.text_micro_descrpiton);
            if (description != null) {
                description.setText(micInfo);
            }
        }

        AlertDialog.Builder leaveAlert = new AlertDialog.Builder(getBaseContext(), R.style.AppTheme_Dialog_Alert)
                .setView(dialogView);
        if (micDialog != null) {
            micDialog.dismiss();
        }
        micDialog = leaveAlert.create();
        if (micDialog.getWindow() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                micDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                micDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
        micDialog.show();
    }

    private void exitStreamer() {
        handleStreamEnded();
    }

    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS closes the notification shade so the dialog can be seen. OK
     * leaves the app; Cancel dismisses the dialog and shows the panel again.
     */
    private void showLeaveDialog() {
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        AlertDialog.Builder leaveAlert = new AlertDialog.Builder(getBaseContext(), R.style.AppTheme_Dialog_Alert)
                .setMessage(R.string.leave_app_message)
                .setPositiveButton(R.string.gamelist_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onLeaveApp();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitDialog.dismiss();
                        showWindow(806);
                    }
                });
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        exitDialog = leaveAlert.create();
        if (exitDialog.getWindow() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                exitDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                exitDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
        exitDialog.show();
    }

    /**
     * Picks whether the panel gets the chat layout: with chat joined only while streaming,
     * chatOnlyWhenStreaming decides; otherwise chat support does.
     */
    private void refreshChatRoom() {
        if (getResources().getBoolean(R.bool.feature_enable_chat_room_only_when_streaming)) {
            redrawPanels(chatOnlyWhenStreaming);
        } else {
            redrawPanels(cdnClient.isSupportChatRoom());
        }
    }

    /**
     * Rebuilds the panel content only at appState 101 with window 806 present, keeping the chat
     * position: the last visible row, or the newest while following. Example: 10 lines with
     * autoScroll select row 9. The quick icon, banner 813 and tip 821 are then laid out again and
     * raised.
     */
    private void redrawPanels(boolean withChat) {
        Window msgWindow = getWindow(806);
        if (appState == 101 && msgWindow != null) {
            refreshWindow(806);
            ViewGroup view = (ViewGroup) msgWindow.findViewById(R.id.content);
            if (view != null) {
                int lastpos = 0;
                if (chatListView != null) {
                    lastpos = chatListView.getLastVisiblePosition();
                }
                if (autoScroll && chatMessages.size() > 0) {
                    lastpos = chatMessages.size() - 1;
                }
                // clear window messages
                view.removeAllViews();

                inflateControlPanel(view, withChat);

                if (chatListView != null) {
                    chatListView.setSelection(lastpos);
                }
            }
        }
        updateDisplayWindow();
        if (getWindow(813) != null) {
            refreshWindow(813);
            bringToFront(813);
        }
        if (getWindow(821) != null) {
            if (getWindow(821).visibility != 0) {
                bringToFront(821);
            }
        }
        refreshWindow(821);
    }

    /**
     * Gives the quick icon window the current display size before laying it out, then updates the
     * icon's alpha and image.
     */
    private void updateDisplayWindow() {
        Window fullscreenWindow = getWindow(809);
        if (fullscreenWindow != null) {
            fullscreenWindow.displayWidth = getDisplayDimension(true);
            fullscreenWindow.displayHeight = getDisplayDimension(false);
            refreshWindow(809);
            updateFullscreenLayout();
        }
    }

    private void updateWindowSize(int id) {
        Window window = getWindow(id);
        if (window != null) {
            window.displayWidth = getDisplayDimension(true);
            window.displayHeight = getDisplayDimension(false);
        }
    }

    /**
     * Tears down in order: recorder, windows, spinner, chat and CDN, accessibility binding,
     * receivers, wake lock and phone listener, then the parent; the recorded ids are cleared after
     * it.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        stopAudioRecorder();
        if (getWindow(806) != null) {
            // Window 806's visibility field is set to 0 before all windows are closed.
            getWindow(806).visibility = 0;
        }
        hideAllWindows();
        stopPanelRotation();
        stopChatSession();
        if (getResources().getBoolean(R.bool.feature_enable_accessibility)) {
            unbindService(accessibilityConnection);
        }
        unregisterReceiver(configReceiver);
        unregisterHeadsetReceiver();
        if (receiverRegistered) {
            unregisterReceiver(connectivityReceiver);
            receiverRegistered = false;
        }
        releaseWakeLock();
        if (telephonyManager != null && phoneCallListener != null) {
            telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
        windowIds.clear();
        if (uvcCameraHelper != null) {
            uvcCameraHelper.unregister();
        }
        previewTexture = null;
        ((StreamerApplication) getApplication()).setMultiWindowEnabled(false);
    }

  /**
   * Builds each window's content when the framework asks, by id: 802 start buttons, 803 upload
   * text, 809 quick icon, 822 chat bubble, 801 live indicator, 821 network tip, 805 preview, 804
   * camera, 806 control panel, 813 banner, 814 and 815 mic banners.
   */
  @Override
  public void createAndAttachView(int id, FrameLayout frame) {
    LayoutInflater inflater = (LayoutInflater) getSystemService
      (Context.LAYOUT_INFLATER_SERVICE);
    
    View window = null;

    switch (id) {

      case 802:
        {
          window = inflater.inflate(R.layout.window_start,
              frame, true);
          startButton = (Button)window.findViewById(R.id.button_start);

          startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
              String state;
              // The label written by updateToggleButton decides the action; it is lowered with an
              // English locale, so Start and START both match start.
              state = startButton.getText().toString().trim().toLowerCase(Locale.ENGLISH);
              Log.i("ServiceScreenStreamer", "button:" + state);
              if (state.equals("start")) {
                ServiceScreenStreamer.this.beginStreaming();
                ServiceScreenStreamer.this.updateToggleButton(true, true);
              } else {
                ServiceScreenStreamer.this.stopStreaming();
                ServiceScreenStreamer.this.updateToggleButton(false, true);
              }
            }
          });

          ((Button)window.findViewById(R.id.button_set)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
              ServiceScreenStreamer.this.openMainActivity();
            }
          });
          actionButton = (Button)window.findViewById(R.id.button_close);
          actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
              ServiceScreenStreamer.this.closeWindow(802);
            }
          });

          // The label starts in line with the current live state.
          boolean state = this.isLiveStreaming();
          updateToggleButton(state, true);
          break;
        }
        
      case 803:
        {
          window = inflater.inflate(R.layout.window_upload_message,
              frame, true);
          liveStatusText = (TextView)window.findViewById(R.id.textview_state);
          titleView = (TextView)window.findViewById(R.id.textview_size);

          break;
        }
        
      case 809:
        {
          final View smallIconView = window = inflater.inflate(R.layout.window_small_icon, frame, true);
          // Kept so setSmallIconAlpha and setSmallIconState can find the icon later.
          quickPanelView = smallIconView;
          ImageView quickButton = (ImageView)smallIconView.findViewById(R.id.image_small_icon);
          if (quickButton != null) {

            quickButton.setOnClickListener(this);  
            quickButton.setOnTouchListener(new View.OnTouchListener() {

              @Override
              public boolean onTouch(View v, MotionEvent event) {
                Window smallIconWindow = getWindow(809);
                // Press resets the move count, hides the bubble and starts queuing lines (1002);
                // move counts; release snaps to the nearest edge, saves, switches to 1003 and
                // flushes the queue.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                  dragMoveCount = 0;

                  ServiceScreenStreamer.this.hidePanels();

                  if (chatTextView != null)  
                    ServiceScreenStreamer.this.chatTextView.setVisibility(View.GONE);
                  if (cameraFrame != null)  
                    ServiceScreenStreamer.this.cameraFrame.setVisibility(View.GONE);

                  ServiceScreenStreamer.this.chatMessageMode = 1002;

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                  dragMoveCount ++;

                } else if (event.getAction() == MotionEvent.ACTION_UP){

                  int screenWidth = getDisplayDimension(true);
                  int screenHeight = getDisplayDimension(false);
                  int left, right, top, bottom;

                  // Distances to each edge. Example: on a 1080 x 1920 display with the icon at
                  // (900, 800), left 900, right 180, top 800, bottom 1120, so the right edge wins,
                  // smallX becomes 1080 and previewRatioX 1.
                  left = (int) smallX;
                  right = screenWidth - (int) smallX;
                  top = (int) smallY;
                  bottom = screenHeight - (int) smallY;

                  // snap the icon to the nearest screen edge
                  if (left <= right && left <= top && left <= bottom) {
                    previewRatioX = 0;
                    smallX = 0;
                  } else if (right <= left && right <= top && right <= bottom) {
                    previewRatioX = 1;
                    smallX = screenWidth;
                  } else if (bottom <= left && bottom <= top && bottom <= left) {
                    previewRatioY = 1;
                    smallY = screenHeight;
                  } else {
                    previewRatioY = 0;
                    smallY = 0;
                  }

                  if (event.getAction() == MotionEvent.ACTION_UP) {
                    PreferenceStore preference = PreferenceStore.getInstance(getBaseContext());
                    preference.saveSmallPosition((int)smallX, (int)smallY);
                  }
                  chatMessageMode = 1003;
                  refreshWindow(809);
                  flushPendingMessages();
                }	

                // The framework moves the window; returning false lets the click listener still
                // see the tap.
                if (smallIconWindow != null) {
                  onTouchHandleMove(809, smallIconWindow, smallIconView, event);
                  return false;
                }
                // Without a window the touch is consumed only once the gesture moved more than
                // dragThreshold times.
                return dragMoveCount > dragThreshold;
              }
            });
          }	
          updateFullscreenLayout();
          break;
        }
        
      case 822: {
        // Holds the one-line chat text and, in cameraFrame, the per-CDN counts layout;
        // layoutChatForSide aligns them to the icon's side.
        window = inflater.inflate(R.layout.window_pop_chatting, frame, true);

        backgroundView = window.findViewById(R.id.O111_view_chatting_one_line_goright);
        cameraSurfaceView = window.findViewById(R.id.O111_view_chatting_one_line_goleft);
        chatTextView = (OneTextView) window.findViewById(R.id.O111_text_chatting_one_line);

        cameraFrame = (FrameLayout) window.findViewById(R.id.O110_frame_oneline);
        inflater.inflate(getLiveOnelineLayoutRes(), cameraFrame, true);

        controlLayout = (LinearLayout) window.findViewById(R.id.O111_linear_one_line);
        layoutChatForSide();
        break;
      }

      case 801:
        {
          // Each time window 801 is built, a thread polls every 200 ms until live, then toggles
          // the indicator every second while live, and exits when the stream stops or the view is
          // missing.
          final View progressLayout = inflater.inflate(R.layout.live_progressbar_layout,
              frame, true);
          // blinks the live indicator while the stream is running
          new Thread(new Runnable() {

            @Override
            public void run() {

              final View progress = progressLayout.findViewById(R.id.live_workaround);
              Handler handler = new Handler(Looper.getMainLooper());
              do {
                Log.v("ServiceScreenStreamer", "wait live start");
                while (!ServiceScreenStreamer.this.isLiveRunning()) {
                  try {
                    Thread.sleep(200, 0);
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                }
                Log.v("ServiceScreenStreamer", "live started");
                while (ServiceScreenStreamer.this.isLiveRunning()) {
                  if (progress != null) {
                    handler.post(new Runnable() {

                      @Override
                      public void run() {
                        progress.setVisibility(progress.getVisibility() == View.VISIBLE 
                            ? View.INVISIBLE: View.VISIBLE);
                      }
                    });
                    try {
                      Thread.sleep(1000, 0);
                    } catch (InterruptedException e) {
                      e.printStackTrace();
                    }
                  } else {
                    Log.e("ServiceScreenStreamer", "why view cannot be found???");
                    break;
                  }
                }
                Log.v("ServiceScreenStreamer", "live stopped");
                break;
              } while (true);
            }
          }).start();
        }
        break;

      case 821:
        {
          window = inflater.inflate(R.layout.window_network_unstable, 
              frame, true);
          View mNetworkTipClose = window.findViewById(R.id.live_network_tip_close);
          if (mNetworkTipClose != null) {

            mNetworkTipClose.setOnClickListener(this);
          }
        }
        break;

      case 805:
        {
          window = inflater.inflate(R.layout.window_preview, frame, true);
          break;
        }

      // With UVC support and a device attached, the helper builds the view and the texture is
      // hidden; if USB permission is refused, the texture comes back and the built-in camera
      // starts. Otherwise the built-in camera starts directly.
      case 804:
        {
          View cameraContainers = window = inflater.inflate(R.layout.window_camera, frame, true);
          cameraContainer = cameraContainers;
          previewTexture = (TextureView) window.findViewById(R.id.texture);
          if (getResources().getBoolean(R.bool.feature_uvc_camera_support)) {
            if (isUvcCameraAttached()) {

              Handler mainHandler = new Handler(Looper.getMainLooper());
              uvcCameraHelper.createView(cameraContainers, new UvcCameraHelper.OnUsbPermissionCallback() {

                @Override
                public void onRejected() {
                  mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      if (ServiceScreenStreamer.this.previewTexture != null) {
                        ServiceScreenStreamer.this.previewTexture.setVisibility(View.VISIBLE);
                      }
                    }
                  });
                  startCameraPreview();
                }
                @Override
                public void onAccepted() { 
                }
              });
              if (previewTexture != null) {
                previewTexture.setVisibility(View.GONE);
              }
            } else {
              startCameraPreview();
            }

          } else {
            startCameraPreview();
          }

          break;
        }

      case 806: {
        // Offline shows the disconnected dialog first; the CDN status is checked before the panel
        // is built.
        boolean connected = NetworkUtils.isNetworkAvailable(getBaseContext());
        if (!connected) {
          showProgressDialog();
        }

        if (cdnClient != null) {
          cdnClient.checkCdnStatus();
        }

        window = createChatView(frame);

        // Building the panel marks the app as in the foreground for the phone listener and the
        // listener restart.
        appForeground = true;
        
        if (getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
          break;
        }
        // Same chat setup as initCdnAndStart.
        if (cdnClient != null && cdnClient.isSupportChatRoom()) { 
          cdnClient.setChatRoomCallback(cdnStateListener);
          cdnClient.setChatListener(cdnEventListener);

          if (!getResources().getBoolean
              (R.bool.feature_enable_chat_room_only_when_streaming)) {
            new Thread(new Runnable() {
              @Override public void run() {
                cdnClient.joinChannel(); 
              }
            }).start();
          }
        }

        break;
      }

      case 813: {
        inflater.inflate(R.layout.window_create_broadcast, frame, true);
        break;
      }

      case 814:
      case 815:
        window = inflater.inflate(R.layout.dialog_microphone_model2, frame, true);
        // 815 shares the layout with 814 and swaps in its own title and icon.
        if (id == 815) {
          TextView modelText = (TextView) window.findViewById(R.id.text_micro_title);
          if (modelText != null) {
            modelText.setText(getString(R.string.model_window3));
          }
          ImageView modelImage = (ImageView) window.findViewById(R.id.image_micro); 
          if (modelImage != null) {
            modelImage.setImageResource(R.drawable.component_icon_status_away);
          }
        }
        break;

      default: {
        break;
      }
    }
  }

  private boolean isUvcCameraAttached() {
    if (uvcCameraHelper != null) {
      if (uvcCameraHelper.getAttachedDevices().size() > 0) return true;
    }
    return false;
  }

  /**
   * android.hardware.Camera is used when the device needs it or camera2 failed before. With
   * camera2 the camera opens now if the texture is ready, else when its listener reports a
   * surface.
   */
  private void startCameraPreview() {
    boolean bc310 = device.shouldUseCamera1InO111();
    Log.v("ServiceScreenStreamer", "use android.hardware.Camera: " + bc310);
    if (bc310 || cameraFailed) { 

      setupCameraPreview();
    } else {
      if (previewTexture.isAvailable()) {
        openCamera(previewTexture.getWidth(), previewTexture.getHeight());
      } else {
        previewTexture.setSurfaceTextureListener(surfaceTextureListener);
      }
    }
  }

  private View createChatView(FrameLayout frame) {
    // useOneLine holds the chat-only-while-streaming feature flag.
    boolean useOneLine = getResources().getBoolean(R.bool.feature_enable_chat_room_only_when_streaming);
    // & binds tighter than |, and neither short-circuits, so this is (!flag & chat supported) |
    // chatVisible2. Example: flag false and chat supported gives true. chatVisible2 true
    // gives true whatever else holds.
    boolean oneLine = !useOneLine & (cdnClient != null && cdnClient.isSupportChatRoom()) | chatVisible2;
    return inflateControlPanel(frame, oneLine);
  }

  /**
   * Same rule as in inflateControlPanel: only while live and while the chat is not large (1002).
   */
  private boolean shouldShowBitrate() {
    return isLiveRunning() && bubbleState != 1002;
  }

  /**
   * The boolean, passed as withChat by redrawPanels, picks the chat-room layout when the CDN
   * supports chat, as being live does. The method wires the buttons, disables options and finish
   * while live, restores mic and camera state, starts the tutorial if unfinished, and sets up the
   * chat list.
   */
  private View inflateControlPanel(ViewGroup window, boolean isLandscapeMode) {
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view;
    if (cdnClient != null && cdnClient.isSupportChatRoom() && (isLiveRunning() || isLandscapeMode)) {
      view = inflater.inflate(R.layout.window_fullscreen_control_chatroom, window, true);
    } else {
      view = inflater.inflate(R.layout.window_fullscreen_control, window, true);
    }
    controlPanel = view;
    if (controlPanel != null) {
      View popupTouch = controlPanel.findViewById(R.id.relative_popup_touch);
      if (popupTouch != null) {
        popupTouch.setOnClickListener(this);
      }
      View mask = controlPanel.findViewById(R.id.mask);
      if (mask != null) {
        mask.setOnTouchListener(new DummyTouchListener());
      }
    }
    ImageButton titleButton = (ImageButton) view.findViewById(R.id.button_fullscreen_editortitle);
    if (titleButton != null) {
      titleButton.setOnClickListener(this);
    }

    bitrateText = (TextView) view.findViewById(R.id.control_panel_upload_text);
    if (bitrateText != null) {
      // The bitrate shows only while live and while the chat is not large.
      boolean show = isLiveRunning() && bubbleState != 1002;
      bitrateText.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
      bitrateText.setText(getString(R.string.upload_bitrate_k, uploadBitrateKbps));
    }

    View finishbutton = view.findViewById(R.id.button_fullscreen_finish);
    if (finishbutton != null) {
      finishbutton.setOnClickListener(this);
      finishbutton.setEnabled(!isLiveRunning());
    }

    View shareButton = view.findViewById(R.id.button_fullscreen_share);
    if (shareButton != null) {
      shareButton.setOnClickListener(this);
    }

    View optionsButton = view.findViewById(R.id.button_fullscreen_opitions);
    if (optionsButton != null) {
      optionsButton.setOnClickListener(this);
      optionsButton.setEnabled(!isLiveRunning());
    }

    TextView titleText = (TextView) view.findViewById(R.id.textview_pop_title);
    if (titleText != null) {
      titleText.setOnClickListener(this);
    }

    TextView descr = (TextView) view.findViewById(R.id.textview_pop_description);
    if (descr != null) {
      descr.setOnClickListener(this);
    }

    descr = (TextView) view.findViewById(R.id.textview_pop_edit_twitch_game);
    if (descr != null) {
      descr.setOnClickListener(this);
    }

    cdnNameText = (TextView) view.findViewById(R.id.text_cdnName);
    updateCdnLabel();
    liveImage = (ImageView) view.findViewById(R.id.volume_indicator);
    initBandwidthControl();
    initVolumeControl();
    // The recorder is set up, micOn is taken from the current mute, and the same mute is applied
    // again later.
    initAudioRecorder(getAudioSource());

    micOn = ! getMicrophoneMute();

    updateLiveImage((ImageView) view.findViewById(R.id.image_live));
    View live = view.findViewById(R.id.frame_live);
    if (live != null) {
      live.setOnClickListener(this);
    }

    setLiveButtonEnabled(chatVisible2);
    cameraToggleView = (ImageView) view.findViewById(R.id.toggle_fullscreen_camera);
    if (cameraToggleView != null) {
      cameraToggleView.setEnabled(hasCameraSupport());
      cameraToggleView.setBackgroundResource(cameraOpened ? R.drawable.control_panel_button_camera_on
              : R.drawable.control_panel_button_camera_off);
      cameraToggleView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          toggleCamera();
        }
      });
    }

    populateDescription(view);

    setMicrophoneMute(! micOn);

    View textLayout = view.findViewById(R.id.layout_fullscreen_center_text);
    if (textLayout!=null){
      textLayout.setOnTouchListener(new DummyTouchListener());
    }

    // A press notes whether it fell outside the strip from 50 dp plus margin to display height
    // plus margin; a release that began inside closes the popup if open, else hides the panel.
    // Example: density 3 and margin 72 px start the strip at 222, so a press at y 100 closes
    // nothing.
    View outsideTouch = view.findViewById(R.id.relative_fullsrceen_alpha);
    if (outsideTouch != null) {
      outsideTouch.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float y = event.getY();
            updateLayoutSizes();
            // touches above or below the band do not close the panel
            if (y <= topBandY || y >= bottomBandY) {
              touchOutsideBand = true;
            } else {
              touchOutsideBand = false;
            }
          } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!touchOutsideBand) {
              if (!isPopupTouchVisible()) {
                hideWindow(806);
              } else {
                setPopupTouchVisible(false);
              }

            }
          }
          return true;
        }
      });
    }

    // A muted mic with mode 1001 is shown as mode 1004.
    if (micMode == 1001 && !micOn) {
      micMode = 1004;
    }

    updateMicIcon(micMode);

    View toggle = view.findViewById(R.id.toggle_fullscreen_mic);
    if (toggle != null) {
      toggle.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          showMicDialog();
          if (analyticsHelper != null) {
            analyticsHelper.sendClickAction(R.string.ga_label_stream_control_mic);
            if (isLiveStreaming()) {
              analyticsHelper.sendLiveMicModeChange(getMicModeLabel());
          }
        }
      }
      });
    }
    canvasRotationIn = view.findViewById(R.id.canvas_rotation_in);
    bottomSpinner = view.findViewById(R.id.canvas_rotation_out);

    refreshTitle();

    // Until done, the tutorial starts at step 1, since showTutorialStep turns 0 into 1.
    if (!O111Settings.getInstance(this).isControlPanelTutorialDone()) {
      analyticsHelper.logEvent("tutorial_begin", null);
      showTutorialStep(tutorialStep);

    } else {
      tutorialStep = 0;
    }
    // Same condition as the layout choice, so the chat list exists only in the chat-room layout.
    if (cdnClient != null && cdnClient.isSupportChatRoom() && (isLiveRunning() || isLandscapeMode)) {
      updateChatLayout(view, true);
    } else {
      Log.w(TAG, "should not be here");
    }
    return view;
  }

  /**
   * Without the camera permission, starts the permission activity and returns false; the caller
   * stops, and the user must act again afterwards.
   */
  private boolean requestCameraPermission() {
    int cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
    if (cameraGranted != PackageManager.PERMISSION_GRANTED) {
      Intent i = new Intent(this, CheckRuntimePermissionActivity.class);
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      i.putExtra("permissions", new String[]{Manifest.permission.CAMERA});
      i.putExtra("_from_whom", TAG);
      startActivity(i);
      return false;
    }
    return true;
  }

  /**
   * Flips the camera. Opening records the time and shows window 804, whose creation starts the
   * preview. Closing stops it, sends analytics and adds the open time to accumulatedTime.
   */
  public void toggleCamera() {
    if (!requestCameraPermission()) {
      Log.e(TAG, "you must agree Camera permission to continue");
      hideStreamingWindows();
      return;
    }
    cameraOpened = !cameraOpened;

    if (cameraOpened) {
      cameraOpenStart = System.currentTimeMillis();
      showWindow(804);
    } else {
      stopCameraPreview();
      long cost = (System.currentTimeMillis() - cameraOpenStart);
      if (analyticsHelper != null) {
        analyticsHelper.sendCameraOpenStatus(getBaseContext(), cameraWidth, cameraHeight, isLandscapeMode());
        analyticsHelper.sendCameraOpenTime(cost);
      }
      // When streamStartMillis is at or after the open time, only the span since then is added. Opened
      // at 10,000, streamStartMillis 12,000, closed 15,000: analytics got 5,000 above, while
      // accumulatedTime grows by 3,000.
      if (cameraOpenStart <= streamStartMillis) {
        cost = System.currentTimeMillis() - streamStartMillis;
      }
      accumulatedTime += cost;
    }

    cameraToggleView.setBackgroundResource(cameraOpened ? R.drawable.control_panel_button_camera_on
            : R.drawable.control_panel_button_camera_off);

    if (analyticsHelper != null) {
      analyticsHelper.sendClickAction(R.string.ga_label_stream_control_camera);
    }
  }

  /**
   * Shows the small or large chat list for bubbleState and binds the list view to the adapter.
   * isInit builds a new adapter over chatMessages and skips animations. Large hides bitrate,
   * buttons and live frame; small restores them, after the close animation when that is enabled.
   */
  private void updateChatLayout(View view, boolean isInit) {
    if (view == null) {
      return;
    }
    View chatSmall = view.findViewById(R.id.chatting_small);
    View chatLarge = view.findViewById(R.id.chattint_large);
    if (isInit) {
      chattingAdapter = new ChattingAdapter(chatMessages,
              (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), getBaseContext());
      if (chatTextView != null) {
        chatTextView.setUrlImageParser(new UrlImageParser(getBaseContext(), chatTextView, chattingAdapter.getIconCache()));
      }
    }
    int state = bubbleState;
    if (state != 1001) {
      if (state == 1002) {
        if (chatLarge != null) {
          chatLarge.setVisibility(View.VISIBLE);
          View showButton = chatLarge.findViewById(R.id.button_chatroom_show);
          if (showButton != null) {
            showButton.setOnClickListener(this);
          }
          cameraView = view.findViewById(R.id.imageview_chatroom_show);
          // The show icon becomes visible only when a list view was already bound.
          if (chatListView != null) {
            cameraView.setVisibility(View.VISIBLE);
          }
          chatListView = (ListView) chatLarge.findViewById(R.id.listview_chatting);
          if (chatListView != null) {
            chatListView.setAdapter(chattingAdapter);
            chatListView.setOnItemClickListener(this);
            chatListView.setOnScrollListener(this);
          }
          chattingAdapter.setSpread(true);
          chattingAdapter.notifyDataSetChanged();
          newMessageText = (TextView) chatLarge.findViewById(R.id.textview_show_more);
        }
        if (chatSmall != null) {
          chatSmall.setVisibility(View.GONE);
        }
        View largeBackground = view.findViewById(R.id.chatting_large_background);
        if (largeBackground != null) {
          largeBackground.setVisibility(View.VISIBLE);
          if (getResources().getBoolean(R.bool.feature_enable_animation_spread) && !isInit) {
            largeBackground.setAnimation(AnimationUtils.loadAnimation(this, R.anim.chatting_spread));
          }
        }
        if (bitrateText != null) {
          bitrateText.setVisibility(View.INVISIBLE);
        }
        View buttonList = view.findViewById(R.id.linear_button_list);
        if (buttonList != null) {
          buttonList.setVisibility(View.GONE);
        }
        View frameLive = view.findViewById(R.id.frame_live);
        if (frameLive != null) {
          frameLive.setVisibility(View.GONE);
        }
      }
    } else {
      if (chatSmall != null) {
        chatSmall.setVisibility(View.VISIBLE);
        View showButton = chatSmall.findViewById(R.id.button_chatroom_show);
        if (showButton != null) {
          showButton.setOnClickListener(this);
        }
        cameraView = view.findViewById(R.id.imageview_chatroom_show);
        if (cameraView != null) {
          if (hasEnoughMessages()) {
            cameraView.setVisibility(View.VISIBLE);
          } else {
            cameraView.setVisibility(View.GONE);
          }
        }
        chatListView = (ListView) chatSmall.findViewById(R.id.listview_chatting);
        if (chatListView != null) {
          chatListView.setAdapter(chattingAdapter);
        }
        chattingAdapter.setSpread(false);
        chattingAdapter.notifyDataSetChanged();
        if (chatListView != null) {
          chatListView.setOnItemClickListener(this);
          chatListView.setOnScrollListener(this);
        }
      }
      if (chatLarge != null) {
        chatLarge.setVisibility(View.GONE);
      }
      if (bitrateText != null) {
        bitrateText.setVisibility(shouldShowBitrate() ? View.VISIBLE : View.INVISIBLE);
      }
      final View frameLive = view.findViewById(R.id.frame_live);
      final View buttonList = view.findViewById(R.id.linear_button_list);
      final View largeBackground = view.findViewById(R.id.chatting_large_background);
      if (largeBackground != null) {
        if (getResources().getBoolean(R.bool.feature_enable_animation_spread) && !isInit) {
          Animation animation = AnimationUtils.loadAnimation(this, R.anim.chatting_close);
          animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation anim) {
              largeBackground.setVisibility(View.GONE);
              if (frameLive != null) {
                frameLive.setVisibility(View.VISIBLE);
              }
              if (buttonList != null) {
                buttonList.setVisibility(View.VISIBLE);
              }
            }

            @Override
            public void onAnimationRepeat(Animation anim) {}

            @Override
            public void onAnimationStart(Animation anim) {}
          });
          largeBackground.setAnimation(animation);
        } else {
          largeBackground.setVisibility(View.GONE);
          if (frameLive != null) {
            frameLive.setVisibility(View.VISIBLE);
          }
          if (buttonList != null) {
            buttonList.setVisibility(View.VISIBLE);
          }
        }
      }
    }
    refreshWindow(822);
  }

  private void addChatMessage(String message) {
    addTimestampedMessage(message, true);
  }

  /**
   * Adds a line and refreshes on the main thread. A timestamped line is prefixed by the time as
   * HH:mm in a grey font tag. Null or empty lines are not stored, but the refresh still runs.
   */
  private void addTimestampedMessage(final String message, boolean timestamp) {
    if (message != null && !message.isEmpty()) {
      String taggedMessage = message;
      if (timestamp) {
        String time = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date(System.currentTimeMillis()));
        taggedMessage = String.format("<font color='#a0a0a0'>%s</font> %s", time, message);
      }
      chatMessages.add(taggedMessage);
      // Queue rules follow chatMessageMode: 1002 adds up to 15 lines and drops the rest, 1003
      // replaces the newest queued line, 1001 queues nothing.
      synchronized (pendingMessages) {
        if (chatMessageMode == 1002) {
          if (pendingMessages.size() < 15) {
            pendingMessages.add(taggedMessage);
          }
        } else if (chatMessageMode == 1003) {
          // replace the newest pending message
          if (pendingMessages.size() >= 1) {
            pendingMessages.remove(pendingMessages.size() - 1);
            pendingMessages.add(taggedMessage);
          }
        }
      }
    }

    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (chatListView != null) {
          chattingAdapter.notifyDataSetChanged();
          if (autoScroll && chatMessages != null && chatMessages.size() > 0) {
            chatListView.setSelection(chatMessages.size() - 1);
          }
        }
        if (chatTextView != null) {
          // Only mode 1001 shows the line at once; queued lines come later from
          // flushPendingMessages.
          if (chatMessageMode == 1001) {
            showChatMessage(message);
          }
        }
        // The show icon appears once there are more than 3 lines.
        if (cameraView != null) {
          if (hasEnoughMessages()) {
            cameraView.setVisibility(View.VISIBLE);
          } else {
            cameraView.setVisibility(View.GONE);
          }
        }
        // While the user reads older lines, a new line shows the more-messages hint.
        if (!autoScroll && newMessageText != null) {
          newMessageText.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  /**
   * Inflates the stub for the step, treating anything but 2 and 3 as 1, and hooks the touch
   * listener. A stub inflates once, so a second call for the same step finds no stub. During step
   * 1 the panel is invisible and the quick icon dimmed.
   */
  private void showTutorialStep(int step) {
    if (controlPanel == null) {
      return;
    }
    ViewStub stub;
    if (step == 2) {
      stub = (ViewStub) controlPanel.findViewById(R.id.tutorial2);
      tutorialStep = 2;
    } else if (step == 3) {
      stub = (ViewStub) controlPanel.findViewById(R.id.tutorial3);
      tutorialStep = 3;
    } else {
      stub = (ViewStub) controlPanel.findViewById(R.id.tutorial1);
      tutorialStep = 1;
    }
    if (stub != null) {
      View inflated = stub.inflate();
      if (inflated != null) {
        switch (tutorialStep) {
          case 1: {
            View tutorial1 = inflated.findViewById(R.id.window_tutorial1);
            if (tutorial1 != null) {
              tutorial1.setOnTouchListener(tutorialTouchListener);
            }
            break;
          }
          case 2: {
            View tutorial2 = inflated.findViewById(R.id.window_tutorial2);
            if (tutorial2 != null) {
              tutorial2.setOnTouchListener(tutorialTouchListener);
            }
            break;
          }
          case 3: {
            View tutorial3 = inflated.findViewById(R.id.window_tutorial3);
            if (tutorial3 != null) {
              tutorial3.setOnTouchListener(tutorialTouchListener);
            }
            break;
          }
          default:
            break;
        }
      }
    }

    View panel = controlPanel.findViewById(R.id.control_panel_container);
    if (panel != null) {
      panel.setVisibility(tutorialStep == 1 ? View.INVISIBLE : View.VISIBLE);
    }
    setSmallIconAlpha(tutorialStep != 1);
  }

	/**
	 * Chooser for the four mic modes; the radios reflect micMode, and a click on a row applies
	 * that mode and closes the dialog.
	 */
	private void showMicDialog() {
		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.AppTheme_Dialog_Alert).setTitle(getString(R.string.model_main_title));
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View content = inflater.inflate(R.layout.dialog_microphone_choose_model, null);
		builder.setView(content);
		builder.setNegativeButton(getString(R.string.gamelist_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		final Dialog dialog = builder.create();
        RadioButton radioOff = (RadioButton) content.findViewById(R.id.radio_1);
        if (radioOff != null) {
            radioOff.setChecked(micMode == 1001);
        }
        RadioButton radioBusy = (RadioButton) content.findViewById(R.id.radio_2);
        if (radioBusy != null) {
            radioBusy.setChecked(micMode == 1002);
        }
        RadioButton radioAway = (RadioButton) content.findViewById(R.id.radio_3);
        if (radioAway != null) {
            radioAway.setChecked(micMode == 1003);
        }
        RadioButton radioInactive = (RadioButton) content.findViewById(R.id.radio_4);
        if (radioInactive != null) {
            radioInactive.setChecked(micMode == 1004);
        }
        View radioMode1 = content.findViewById(R.id.model1);
        if (radioMode1 != null) {
            radioMode1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMicMode(1001);
                    dialog.dismiss();
                }
            });
        }
        View radioMode2 = content.findViewById(R.id.model2);
        if (radioMode2 != null) {
            radioMode2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMicMode(1002);
                    dialog.dismiss();
                }
            });
        }
        View radioMode3 = content.findViewById(R.id.model3);
        if (radioMode3 != null) {
            radioMode3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMicMode(1003);
                    dialog.dismiss();
                }
            });
        }
        View radioMode4 = content.findViewById(R.id.model4);
        if (radioMode4 != null) {
            radioMode4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMicMode(1004);
                    dialog.dismiss();
                }
            });
        }
        if (dialog.getWindow() != null) {
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				dialog.getWindow().setType((WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
			} else {
				dialog.getWindow().setType((WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
			}
		}
		dialog.show();
	}

	/**
	 * Setting the current mode again does nothing. Only 1001 unmutes, and the mute is applied
	 * before the banners, icon and hint follow.
	 */
	private void setMicMode(int micMode) {
		if (micMode == this.micMode) {
			return;
		}
		this.micMode = micMode;
		micOn = (this.micMode == 1001);
		setMicrophoneMute(!micOn);
		updateMicButtons();
		updateMicIcon(this.micMode);
		checkMicVolume();
	}

	/**
	 * Picks the mic button drawable: on for 1001, busy for 1002, away for 1003, off otherwise;
	 * nothing happens without window 806 or its button.
	 */
	private void updateMicIcon(int micMode) {
		int drawableResId = R.drawable.control_panel_button_mic_off;
		Window window = getWindow(806);
		if (window == null) {
			Log.w("ServiceScreenStreamer", "not yet have window to set icon");
			return;
		}
		final View btnMic = window.findViewById(R.id.toggle_fullscreen_mic);
		if (btnMic == null) {
			return;
		}
		switch (micMode) {
			case 1001: {
				drawableResId = R.drawable.control_panel_button_mic_on;
				break;
			}
			case 1002: {
				drawableResId = R.drawable.control_panel_button_busy;
				break;
			}
			case 1003: {
				drawableResId = R.drawable.control_panel_button_away;
				break;
			}
			default: {
				break;
			}
		}
		final int resId = drawableResId;
		android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				btnMic.setBackgroundResource(resId);
			}
		});
	}

	/**
	 * Example: density 3 and margin 72 give top 150 + 72 = 222, and bottom display height plus 72.
	 */
	private void updateLayoutSizes() {
		if(this.isLandscapeMode()){
			topBandY = dpToPx(50) + (margin);
			bottomBandY = getDisplayDimension(false) + margin;
		}else{
			topBandY = dpToPx(50) + (margin);
			bottomBandY = getDisplayDimension(false) + margin;
		}
	}

	/**
	 * Size and position of each window for the framework, asked on creation and again by
	 * refreshWindow.
	 */
	@Override
	public StandOutLayoutParams getParams(int id, Window window) {
		PreferenceStore preferenceStore = PreferenceStore.getInstance(getBaseContext());
		final int mLayoutWidth = getResources().getDimensionPixelSize(R.dimen.window_control_panel_width);
		final int mLayoutHeight = getResources().getDimensionPixelSize(R.dimen.window_control_panel_height);
		switch (id) {
			// overlay button
			case 809: {
				// During the tutorial the icon sits at the top-left corner.
				if (tutorialStep >= 1 && tutorialStep <= 3) {
					smallY = 0;
					smallX = 0;
				} else if (previewRatioX == -1 && previewRatioY == -1) {
					PreferenceStore.SmallPosition smallPosition = preferenceStore.loadSmallPosition();
					smallX = smallPosition.smallX;
					smallY = smallPosition.smallY;
				} else {
					// Turns the stored center fraction back into a top-left: ratio times display
					// size minus 30 dp. Example: ratio 0.24, width 1080 and 30 dp = 60 px give 259
					// - 60 = 199.
					smallX = previewRatioX * getDisplayDimension(true) - dpToPx(30);
					smallY = previewRatioY * getDisplayDimension(false) - dpToPx(30);
				}
				return new StandOutLayoutParams(id, dpToPx(60), dpToPx(60), (int) smallX, (int) smallY);
			}

			// control window
			case 821: {
				return new StandOutLayoutParams(id, getDisplayDimension(true), dpToPx(106), Integer.MIN_VALUE, 0);
			}

			// self view
			case 804: {
				// Flipped fills the display; otherwise size and position come from saved
				// preferences.
				if (isFlipped()) {
					previewWidth = getDisplayDimension(true);
					previewHeight = getDisplayDimension(false);
				} else {
					PreferenceStore.CameraSize cameraSize = preferenceStore.loadCameraSize();
					previewWidth = cameraSize.width;
					previewHeight = cameraSize.height;

					PreferenceStore.CameraPosition cameraPosition = preferenceStore.loadCameraPosition();
					anchorX = cameraPosition.positionX;
					anchorY = cameraPosition.positionY;
				}
				// 144 dp and 108 dp bound the camera window.
				final int l = dpToPx(144);
				final int s = dpToPx(108);
				// Without a saved size, the preview size is chosen and its longer side scaled to
				// 144 dp. Example at density 2: 640 x 480 gives width 288 and height 480 x 288 /
				// 640 = 216.
				if (previewWidth == 0 && previewHeight == 0) {
					choosePreviewSize();
					if (Math.max(previewWidth, previewHeight) > l) {
						double newHeight = previewHeight * l;
						previewHeight = (int) (newHeight * 1.0 / previewWidth);
						previewWidth = l;
					}
				}
				// Landscape puts the longer side across, portrait the shorter.
				int dp_lw, dp_sh, dp_lh, dp_sw;
				if (isLandscapeMode()) {
					dp_lh = Math.max(previewWidth, previewHeight);
					dp_sh = Math.min(previewWidth, previewHeight);
					dp_lw = Math.max(l, s);
					dp_sw = Math.min(l, s);
				} else {
					dp_lh = Math.min(previewWidth, previewHeight);
					dp_sh = Math.max(previewWidth, previewHeight);
					dp_lw = Math.min(l, s);
					dp_sw = Math.max(l, s);
				}
				// If the side across is below its minimum it is raised to that and the other side
				// scaled. Example in landscape at density 2: 200 x 150 becomes 288 x 216.
				if (dp_lh < dp_lw) {
					int newWidth = dp_sh * dp_lw / dp_lh;
					dp_lh = dp_lw;
					dp_sh = newWidth;
				}
				if (isFlipped()) {
					return new StandOutLayoutParams(id, dp_lh, dp_sh, 0, 0, dp_lw, dp_sw);
				} else {
					// Each side is capped at 95 percent of the display.
					return new StandOutLayoutParams(id, Math.min(dp_lh, getDisplayDimension(true)*95/100), Math.min(dp_sh, getDisplayDimension(false)*95/100), (int) anchorX, (int) anchorY, dp_lw, dp_sw);
				}
			}

			case 805: {
				return new StandOutLayoutParams(id, 0, 0, 0, 0);
			}

			case 801: {
				return new StandOutLayoutParams(id, dpToPx(1), dpToPx(1), 1, 1, false);
			}

			case 802: {
				return new StandOutLayoutParams(id, dpToPx(120), dpToPx(200), Integer.MIN_VALUE, Integer.MIN_VALUE);
			}

			case 803: {
				return new StandOutLayoutParams(id, dpToPx(90), dpToPx(50), 10, 10);
			}

			// chat anchor
			case 822: {
				// Width follows the icon's side; maxLength of 82 dp is taken off the width to get
				// the text limit.
				final int maxLength = dpToPx(82);
				if (previewRatioX == -1 && previewRatioY == -1) {
					PreferenceStore.SmallPosition smallPosition = preferenceStore.loadSmallPosition();
					smallX = smallPosition.smallX;
					smallY = smallPosition.smallY;
				} else {
					smallX = previewRatioX * getDisplayDimension(true) - dpToPx(30);
					smallY = previewRatioY * getDisplayDimension(false) - dpToPx(30);
				}

				// Negative positions are clamped to 0.
				smallX = smallX < 0 ? 0 : smallX;
				smallY = smallY < 0 ? 0 : smallY;
				layoutChatForSide();

				// Left half: from the icon to 12 dp before the right edge. Up to 90 percent: from
				// 12 dp to 60 dp past the icon. Beyond: full width less 12 dp. Example: width
				// 1080, density 2, smallX 0 give 1056 px and a text limit of 892. y is smallY, as
				// the 30 dp terms cancel.
				if (smallX < getDisplayDimension(true) / 2) {
					int width = (int) ((getDisplayDimension(true) - smallX - dpToPx(12)));
					if (chatTextView != null) {
						chatTextView.setMaxLength(width - maxLength);
					}
					return new StandOutLayoutParams(id, width, dpToPx(60), (int) smallX, (int) (smallY + dpToPx(30) - dpToPx(30)), false);
				} else if (smallX < getDisplayDimension(true) * 9 / 10) {
					int width = (int) (smallX - dpToPx(12) + dpToPx(60));
					if (chatTextView != null) {
						chatTextView.setMaxLength(width - maxLength);
					}
					return new StandOutLayoutParams(id, width, dpToPx(60), dpToPx(12), (int) (smallY + dpToPx(30) - dpToPx(30)), false);
				} else {
					int width = getDisplayDimension(true) - dpToPx(12);
					if (chatTextView != null) {
						chatTextView.setMaxLength(width - maxLength);
					}
					return new StandOutLayoutParams(id, width, dpToPx(60), dpToPx(12), (int) (smallY + dpToPx(30) - dpToPx(30)), false);
				}
			}

			case 806:
			case 813: {
				int bandWidth = this.isLandscapeMode() ? Math.max(cameraWidth, cameraHeight) : Math.min(cameraWidth, cameraHeight);
				int bandHeight = this.isLandscapeMode() ? Math.min(cameraWidth, cameraHeight) : Math.max(cameraWidth, cameraHeight);
				// Panel and banner take the display width and its height plus 100 dp.
				return new StandOutLayoutParams(id, getDisplayDimension(true), getDisplayDimension(false) + dpToPx(100), Integer.MIN_VALUE, Integer.MIN_VALUE);
			}

			// mic windows
			case 814: {
				return new StandOutLayoutParams(id, getResources().getDimensionPixelSize(R.dimen.window_mic_window_width),getResources().getDimensionPixelSize(R.dimen.window_mic_window_height), Integer.MIN_VALUE, dpToPx(60), false);
			}
			case 815: {
				return new StandOutLayoutParams(id, getResources().getDimensionPixelSize(R.dimen.window_mic_window_width),getResources().getDimensionPixelSize(R.dimen.window_mic_window_height), Integer.MIN_VALUE, dpToPx(60), false);
			}

			// Any other id gets a 5 dp placeholder.
			default: {
				return new StandOutLayoutParams(id, dpToPx(5), dpToPx(5), 1, 1);
			}
		}
	}

	/**
	 * Framework behavior flags per id. 821, 806 and 813 get only hide-enable without the parent's
	 * flags, and unknown ids get 0.
	 */
	@Override
	public int getFlags(final int id) {
		switch (id) {
			case 809:
				return super.getFlags(id) | StandOutFlags.FLAG_BODY_MOVE_ENABLE
						| StandOutFlags.FLAG_WINDOW_HIDE_ENABLE
						| StandOutFlags.FLAG_WINDOW_ASPECT_RATIO_ENABLE
						| StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE
						| StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE;

			case 821:
				return StandOutFlags.FLAG_WINDOW_HIDE_ENABLE;

			case 822: {
				return super.getFlags(id) | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE
						| StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE;
			}

			case 801: {
				return super.getFlags(id) | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE
						| StandOutFlags.FLAG_WINDOW_HIDE_ENABLE;
			}

			case 802: {
				return super.getFlags(id) | StandOutFlags.FLAG_BODY_MOVE_ENABLE
						| StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE;
			}

			case 803: {
				return super.getFlags(id) | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE;
			}

			case 804: {
				return super.getFlags(id) | StandOutFlags.FLAG_BODY_MOVE_ENABLE
						| StandOutFlags.FLAG_WINDOW_ASPECT_RATIO_ENABLE
						| StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE;
			}

			case 805: {
				return super.getFlags(id) | StandOutFlags.FLAG_BODY_MOVE_ENABLE;
			}

			case 806:
			case 813: {
				return StandOutFlags.FLAG_WINDOW_HIDE_ENABLE;
			}

			case 814:
			case 815: {
				return super.getFlags(id) | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE;
			}

			default: {
				return 0;
			}
		}
	}

	/**
	 * Tapping the persistent notification sends SHOW for window 806.
	 */
	@Override
	public Intent getPersistentNotificationIntent(int id) {
		Intent intent = new Intent(this, ServiceScreenStreamer.class);
		intent.putExtra("id", 806);
		intent.setAction("SHOW");
		return intent;
	}

	/**
	 * Builds the notification with a custom view. The title reflects live, creating or idle; live
	 * adds counts and a stop icon, idle shows sign-in text. It returns null when the
	 * foreground-service feature is off and the quick button is shown.
	 */
	@Override
	public Notification getPersistentNotification(int id) {
		String channelId = "o111_streaming";
		final int cdn = cdnClient.getSwitchState(79111);

		// prepare timestamp, title and text
		final long when = System.currentTimeMillis();
		final Context context = getApplicationContext();
		String contentTitle = null;
		if(isLiveStreaming()){
			contentTitle = getString(R.string.notification_streaming);
		}else if(isLiveRunning()){
			contentTitle = getString(R.string.toast_creating_broadcast);
		}else{
			contentTitle = cdnClient.getCdnName(cdn);
		}

		if(notificationTimerEnabled && isLiveStreaming()) {
			// Example: 125 seconds gives 02:05.
			long dMin = (long) Math.floor(elapsedSeconds / ((long) 60));
			long dSec = elapsedSeconds % 60;
			String timeStr = String.format(Locale.US, "%02d:%02d", dMin, dSec);
			contentTitle = String.format(Locale.US, "%s  %s", contentTitle, timeStr);
		}

		// A tap sends SHOW_FULL_SCREEN to configReceiver.
		Intent stopIntent = new Intent("com.sollalor.screenstreamer.SHOW_FULL_SCREEN");
		PendingIntent clickIntent = PendingIntent.getBroadcast(this.getBaseContext(), 0, stopIntent, 0);

		Notification.Builder builder = new Notification.Builder(context)
				.setContentTitle(contentTitle)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setPriority(Notification.PRIORITY_DEFAULT)
				.setWhen(when)
				.setSmallIcon(R.drawable.component_icon_notification)
				.setContentIntent(clickIntent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId(channelId);
		}
		// Get the notification object
		Notification notification = builder.build();

		// build custom notification view
		notificationViews = new RemoteViews(getPackageName(), R.layout.notification_content_view);
		notification.contentView = notificationViews;
		if(isLiveRunning()) {
			// arrange notification view for live streaming
			Intent closeIntent = new Intent("com.sollalor.screenstreamer.STOP_BROADCAST");
			// The stop icon sends STOP_BROADCAST, which configReceiver turns into
			// handleStreamEnded.
			PendingIntent closeClickIntent = PendingIntent.getBroadcast(this.getBaseContext(), 0, closeIntent, 0);
			notificationViews.setOnClickPendingIntent(android.R.id.icon2, closeClickIntent);

			notificationViews.setViewVisibility(android.R.id.icon2, chatVisible2 ? View.VISIBLE : View.GONE);
			notificationViews.setViewVisibility(android.R.id.text2, View.GONE);
			notificationViews.setTextViewText(android.R.id.text2, "");

			// choose types of counts icons depending on CDN
			int iconV = R.drawable.component_icon_viewed;
			int iconN = 0;
			int iconD = 0;
			// Index 0 shows one extra count icon, index 1 two; other CDNs show only viewers.
			switch (cdn) {
				case 0: {
					iconN = R.drawable.component_icon_favorites;
					break;
				}
				case 1: {
					iconN = R.drawable.component_icon_like;
					iconD = R.drawable.component_icon_dislike;
					break;
				}
			}
			updateNotificationCounts(iconV, iconN, iconD);
			setNotificationCounts(viewerCount, likeCount, dislikeCount);

			notificationViews.setImageViewResource(android.R.id.icon, R.drawable.component_icon_notification_streaming);
			notificationViews.setTextViewText(android.R.id.title, contentTitle);

		} else {
			// Authorized: idle icon, no counts, and the sign-in text under the CDN name. Otherwise
			// the title asks to sign in.
			if (cdnClient.isAuthorized(cdn)) {
				notificationViews.setViewVisibility(android.R.id.icon2, View.GONE);
				updateNotificationCounts(0, 0, 0);

				notificationViews.setImageViewResource(android.R.id.icon, R.drawable.component_icon_notification_idle);
				notificationViews.setViewVisibility(android.R.id.text2, View.VISIBLE);
				notificationViews.setTextViewText(android.R.id.text2, getString(R.string.notification_sign_in));
				notificationViews.setTextViewText(android.R.id.title, contentTitle);
			} else {
				notificationViews.setViewVisibility(android.R.id.icon2, View.GONE);
				updateNotificationCounts(0, 0, 0);

				notificationViews.setImageViewResource(android.R.id.icon, R.drawable.component_icon_notification_idle);
				notificationViews.setViewVisibility(android.R.id.text2, View.GONE);
				notificationViews.setTextViewText(android.R.id.text2, "");
				notificationViews.setTextViewText(android.R.id.title, getString(R.string.notification_sign_in_required));
			}
		}
		// A new RemoteViews is built on each call, so while live the close icon gets only a
		// drawable and no click intent.
		if(isLiveRunning()) {
			notificationViews.setImageViewResource(android.R.id.icon1, R.drawable.component_btn_close_d);
		} else {
			Intent closeIntent = new Intent("com.sollalor.screenstreamer.LEAVE_APP");
			PendingIntent closeClickIntent = PendingIntent.getBroadcast(this.getBaseContext(), 0, closeIntent, 0);
			notificationViews.setOnClickPendingIntent(android.R.id.icon1, closeClickIntent);

			notificationViews.setImageViewResource(android.R.id.icon1, R.drawable.component_btn_close);
		}

		if (getResources().getBoolean(R.bool.feature_enable_foreground_service)) {
			return notification;
		} else {
			O111Settings quickSettings = O111Settings.getInstance(getBaseContext());
			if (quickSettings.isShowQuickButton()) {
				return null;
			} else {
				return notification;
			}
		}
	}

	/**
	 * Posts under an id derived from the class's hashCode, so each call replaces the same
	 * notification. It skips in the case where getPersistentNotification returns null.
	 */
	final void updateNotification() {
		if(!getResources().getBoolean(R.bool.feature_enable_foreground_service) && O111Settings.getInstance(getBaseContext()).isShowQuickButton()) {
			Log.w("ServiceScreenStreamer", "I may be killed by Android in low memory situation!");
			return;
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = getPersistentNotification(NOTIFY_ID_CONNECTED);
		notificationManager.notify(getClass().hashCode() - 1, notification);
	}

	/**
	 * Updates text sent from other windows: request 1001 sets the start label or upload title,
	 * 1002 the upload status.
	 */
	@Override
	public void onReceiveData(int windowId, int requestCode, Bundle data,
			Class<? extends StandOutWindow> fromCls, int fromId) {
		switch(windowId) {
			case 802:
				switch (requestCode) {
					case 1001:
						String changedText = data.getString("changedText");
						Button play = startButton;
						if(play != null) {
							play.setText(changedText);
						}
						break;
					default:
						Log.d("WINDOW_ID_START", "Unexpected data received.");
						break;
				}
				break;
			case 803:
				switch (requestCode) {
					case 1001:
						String changedTitle = data.getString("changedText");
						titleView.setText(changedTitle);
						break;
					case 1002:
						String changedStatus = data.getString("changedText");
						liveStatusText.setText(changedStatus);
						break;
					default:
						Log.d("WINDOWUPLOADSIZE", "Unexpected data received.");
						break;
				}
				break;
		}

	}

	/**
	 * Truncates toward zero: at density 2.75, 30 dp becomes 82 px.
	 */
	final int dpToPx(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density);
	}

	/**
	 * Screen sharing starts before the CDN starts the broadcast at this resolution. A
	 * RemoteException is only printed, and streaming continues.
	 */
	final void beginStreaming(){
		startShareScreen();
		try {
			cdnClient.startLiveBroadcast(getCdnResolution());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds H.264 Main profile and level and, for CDN index 0, CBR to the parent's format.
	 */
	@Override
	protected MediaFormat getEncoderFormat(MediaCodec encoder, int width, int height,
			boolean useMainProfile) {
		MediaFormat format = super.getEncoderFormat(encoder, width, height, useMainProfile);

		MediaCodecInfo codecInfo = encoder.getCodecInfo();
		MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
		MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;
		MediaCodecInfo.EncoderCapabilities encoderCapabilities = capabilities.getEncoderCapabilities();
		// Whether CBR is supported.
		boolean supportCBR = false;
		if (encoderCapabilities != null) {
			supportCBR = encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
		}
		// Get target level.
		int level = 0;
		// Target level by the shorter side: 1080 and up level 4, 720 level 3.1, 480 level 3, 240
		// level 2, below that level 1.
		int shortSide = Math.min(width, height);
		{
			int targetLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel1;
			if (shortSide >= 1080) {
				targetLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
			} else if (shortSide >= 720) {
				targetLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
			} else if (shortSide >= 480) {
				targetLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel3;
			} else if (shortSide >= 240) {
				targetLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel2;
			}
			// Take the first Main profile level that reaches the target level.
			for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
				if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain) {
					if (profileLevel.level == targetLevel) {
						level = targetLevel;
						break;
					}
					if (profileLevel.level > targetLevel) {
						level = profileLevel.level;
						break;
					}
				}
			}
		}

		// Level 0 means no Main entry qualified, and the parent's profile stays.
		if (useMainProfile && level > 0) {
			Log.v("ServiceScreenStreamer", String.format("set Main profile as supported. level=%08x", level));
			format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
			format.setInteger(MediaFormat.KEY_LEVEL, level);
		}

		// Set CBR if supported and requested by the Twitch switch.
		int switchState = cdnClient.getSwitchState(79111);
		if (switchState == 0 && supportCBR) {
			Log.v("ServiceScreenStreamer", "set Twitch requested CBR");
			format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
		}
		return format;
	}

	@Override
	protected void prepareMediaCodecEncoder(int width, int height) {
		AvtDevice device = this.device;
		// The device decides whether Main profile is requested.
		super.prepareMediaCodecEncoder(width, height, device != null && device.shouldUseH264MainProfile());
	}

	/**
	 * After 3 seconds the stream ends and the end toast shows.
	 */
	@Override
	protected void mediaCodecEncoderError() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				handleStreamEnded();
				AvtToast.makeText(ServiceScreenStreamer.this,
						getString(R.string.toast_end), Toast.LENGTH_SHORT).show();
			}
		}, 3000);
	}

	/**
	 * 2 in the socket-test build and for CDN 0, 1 for CDN 2 in portrait, otherwise the parent's
	 * value.
	 */
	@Override
	protected int getMediaCodecIFrameInterval() {
		if (getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
			return 2;
		}

		int switchState = cdnClient.getSwitchState(79111);
		if (switchState == 0) {
			return 2;
		} else if (switchState == 2 && !isLandscapeMode()) {
			return 1;
		} else {
			return super.getMediaCodecIFrameInterval();
		}
	}

	/**
	 * Tells the CDN the live time in ms (elapsedSeconds 90 gives 90,000; uncounted gives 0), stops
	 * capture, restarts the recorder, cancels network messages and sends NETWORK_STABLE to hide
	 * the tip.
	 */
	final void stopStreaming(){
		try {
			if(cdnClient != null) {
				cdnClient.stopLiveBroadcast(elapsedSeconds > 0 ? elapsedSeconds * 1000 : 0);
			}
		} catch (RemoteException e) {
			Log.e("ServiceScreenStreamer", "stopStreaming: " + e);
			e.printStackTrace();
		}

		stopShareScreen();

		startAudioRecorder();

		if(streamHandler != null) {
			if ( streamHandler.hasMessages(NETWORK_COULD_BE_UNSTABLE))
				streamHandler.removeMessages(NETWORK_COULD_BE_UNSTABLE);

			if (streamHandler.hasMessages(NETWORK_DISCONNECT)) {
				streamHandler.removeMessages(NETWORK_DISCONNECT);
			}

			streamHandler.sendEmptyMessage(NETWORK_STABLE);
		}
	}

	/**
	 * Camera window: caches its position unless flipped and saves on release. Quick icon outside
	 * the tutorial: clamps to 0, stores the center fraction and saves on release. The parent then
	 * moves the window.
	 */
	@Override
	public void onMove(int id, Window window, View view, MotionEvent event) {
		switch (id) {
			case 804:
				// cache camera view position
				if (isFlipped()) {
					return;
				}

				anchorX = window.getLayoutParams().x;
				anchorY = window.getLayoutParams().y;
				if(event.getAction() == MotionEvent.ACTION_UP) {
					PreferenceStore store = PreferenceStore.getInstance(getBaseContext());
					store.saveCameraPosition((int)anchorX, (int) anchorY);
				}
				break;
			case 809:
				if (tutorialStep < 1 || tutorialStep > 3) {
					smallX = window.getLayoutParams().x;
					smallY = window.getLayoutParams().y;
					if (smallX < 0) {
						smallX = 0;
					}
					if (smallY < 0) {
						smallY = 0;
					}
					final int width = getDisplayDimension(true);
					final int height = getDisplayDimension(false);
					// The center is stored as a fraction of the display. For example, smallX 200
					// with 30dp = 60px on a 1080px-wide display gives 260 / 1080 ≈ 0.24.
					previewRatioX = (smallX + dpToPx(30)) / width;
					previewRatioY = (smallY + dpToPx(30)) / height;

					if (event.getAction() == MotionEvent.ACTION_UP) {
						PreferenceStore store = PreferenceStore.getInstance(getBaseContext());
						store.saveSmallPosition((int) smallX, (int) smallY);
					}
				}
				break;
		}
		super.onMove(id, window, view, event);
	}

	/**
	 * Size of the default display in its current rotation.
	 */
	private int getDisplayDimension(final boolean isWidth) {
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int displayW = display.getWidth();
		int displayH = display.getHeight();
		return isWidth ? displayW : displayH;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		bindCount--;
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		bindCount++;
		super.onRebind(intent);
	}

	/**
	 * Every bind receives the same binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		bindCount++;
		return binder;
	}

	/**
	 * Health check per sample. With a positive first rate, a send rate over 1 cancels the
	 * disconnect, else schedules it; a ratio below 0.6 schedules the tip unless shown, 0.6 to 0.8
	 * gives the unstable icon, above that the good icon. Otherwise the ratio resets and disconnect
	 * is scheduled. Example: 3000 and 2100 give 0.7, the unstable icon.
	 */
	@Override
	protected void onRtmpBitrate(int status, double fps, double sendRate, int freeSpace) {
		Log.d("ServiceScreenStreamer", String.format("0x%X, recv: %.3f kbps, send: %.3f kbps, free: %d",
				status, fps, sendRate, freeSpace));
		// The socket-test build ignores samples.
		if (getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
			return;
		}

		rtmpStatus = IAVerStreamer.EnumRtmpStatus.valueOf(status);
		this.fps = fps;
		uploadBitrateKbps = sendRate > 0 ? sendRate : 0;

		final Handler mHandler = new Handler(Looper.getMainLooper());
		boolean needUpdate = false;
		Window targetWindow = getWindow(806);
		// The panel is updated only when window 806 exists and is not gone.
		if (targetWindow != null && targetWindow.visibility != Window.VISIBILITY_GONE) {
			needUpdate = true;
		}

		if (needUpdate) {
			mHandler.post(new Runnable() {
				public void run() {
					if (bitrateText != null) {
						bitrateText.setText(getString(R.string.upload_bitrate_k, uploadBitrateKbps));
					}
				}
			});
		}

		int drawable = R.drawable.control_icon_upload_danger;
		if (fps > 0) {
			if (sendRate > 1) {
				if (streamHandler.hasMessages(NETWORK_DISCONNECT)) {
					streamHandler.removeMessages(NETWORK_DISCONNECT);
				}
			} else {
				if (!streamHandler.hasMessages(NETWORK_DISCONNECT)) {
					Log.w("ServiceScreenStreamer", "not sending, try to stop it");
					streamHandler.sendEmptyMessageDelayed(NETWORK_DISCONNECT,
							getResources().getInteger(R.integer.default_network_disconnect_timeout));
				}
			}

			double curRatio = sendRate / fps;
			if (curRatio < 0.6) {
				if (getWindow(821) == null ||
						getWindow(821).visibility != Window.VISIBILITY_VISIBLE) {
					if (!streamHandler.hasMessages(NETWORK_COULD_BE_UNSTABLE)) {
						Log.v("ServiceScreenStreamer", "unstable, send message");
						streamHandler.sendEmptyMessageDelayed(NETWORK_COULD_BE_UNSTABLE,
								getResources().getInteger(R.integer.default_network_unstable_timeout));
					}
				}
			} else {
				if (streamHandler.hasMessages(NETWORK_COULD_BE_UNSTABLE)) {
					Log.v("ServiceScreenStreamer", "stabled... remove message");
					streamHandler.removeMessages(NETWORK_COULD_BE_UNSTABLE);
				}

				// lastSendRatio still holds the previous sample's ratio here, so NETWORK_STABLE is
				// sent once, on the step from below 0.6 (or from no fps) back to 0.6 or above.
				if(lastSendRatio < 0.6) {
					streamHandler.sendEmptyMessage(NETWORK_STABLE);
				}

				if (curRatio < 0.8) {
					drawable = R.drawable.control_icon_upload_unstable;
				} else {
					drawable = R.drawable.control_icon_upload_good;
				}
			}

			lastSendRatio = curRatio;
		} else {
			lastSendRatio = 0.0;
			if (!streamHandler.hasMessages(NETWORK_DISCONNECT)) {
				Log.w("ServiceScreenStreamer", "unknown status, try to stop it");
				streamHandler.sendEmptyMessageDelayed(NETWORK_DISCONNECT,
						getResources().getInteger(R.integer.default_network_disconnect_timeout));
			}
		}

		if (needUpdate) {
			final int icon = drawable;
			mHandler.post(new Runnable() {
				public void run() {
					if (bitrateText != null) {
						Context context = getBaseContext();
						Drawable statusDrawable = ContextCompat.getDrawable(context, icon);
						if (statusDrawable != null) {
							statusDrawable.setBounds(0, 0,
									statusDrawable.getMinimumWidth(), statusDrawable.getMinimumHeight());
							bitrateText.setCompoundDrawables(statusDrawable, null, null, null);
						}
					}
				}
			});
		}
	}

	/**
	 * Each start asks an unbound but authorized CDN client for status, registers the phone
	 * listener the first time, and makes sure the headset receiver is registered.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (cdnClient != null && !cdnClient.isBound()) {
			if (cdnClient.isAuthorized(cdnClient.getSwitchState(79111))) {
				cdnClient.notifyStatus(79111);
			}
		}

		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (phoneCallListener == null) {
				phoneCallListener = new PhoneCallListener();
			}
			telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
        registerHeadsetReceiver();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * true sets the label to stop; the change is posted to the main thread.
	 */
	private void updateToggleButton(final boolean stop, final boolean enabled) {
		Button button = startButton;
		if (button != null) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					startButton.setText(stop ? "stop" : "start");
					startButton.setEnabled(enabled);
				}
			});
		}
	}

	/**
	 * Opens the game list, then clicks the close button, which closes window 802.
	 */
	private void openMainActivity() {
		Intent intentMain = new Intent(this, GameListActivity.class);
		intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intentMain);
		actionButton.performClick();
	}

	/**
	 * When a resize ends, the camera size is saved.
	 */
	@Override
	public boolean onTouchHandleResize(int id, Window window, View view,
			MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			savePosition(previewWidth, previewHeight);
		}

		return super.onTouchHandleResize(id, window, view, event);
	}

	@Override
	public boolean onTouchBody(final int id, final Window window, View view,
			final MotionEvent event) {
		// A release on any window closes preview window 805.
		if(event.getAction() == MotionEvent.ACTION_UP && getWindow(805) != null) {
			closeWindow(805);
		}

		view.getId();

		return super.onTouchBody(id, window, view, event);
	}

	/**
	 * The first tap shows the double-tap tip for 1.2 seconds; a second within 1200 ms flips the
	 * camera window, lays it out again (the full display when flipped), hides border and corner,
	 * and resets the tap time.
	 */
	@Override
	public boolean onTouchHandleMove(int id, Window window, View view, MotionEvent event) {
		if (id == 804) {
			final TextView tipView = (TextView) view.findViewById(R.id.textView_double_tip);
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				long now = System.currentTimeMillis();
				// A second tap within 1.2 seconds toggles the flipped state
				if (now - lastTapMillis < 1200) {
					lastTapMillis = 0;
					isFlipped ^= true;
					refreshWindow(804);
					View borderView = view.findViewById(R.id.relative_camera_border);
					if (borderView != null) {
						if (isFlipped()) {
							borderView.setAlpha(0);
						} else {
							borderView.setAlpha(1);
						}
					}
					View cornerView = view.findViewById(R.id.corner);
					if (cornerView != null) {
						if (isFlipped()) {
							cornerView.setVisibility(View.GONE);
						} else {
							cornerView.setVisibility(View.VISIBLE);
						}
					}
					tipView.setVisibility(View.INVISIBLE);
				} else {
					lastTapMillis = now;
					tipView.setVisibility(View.VISIBLE);
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							tipView.setVisibility(View.INVISIBLE);
						}
					}, 1200);
				}
			}
		}
		return super.onTouchHandleMove(id, window, view, event);
	}

	public boolean isFlipped() {
		return isFlipped;
	}

	public void savePosition(int width, int height) {
		PreferenceStore.getInstance(getBaseContext()).saveCameraSize(width, height);
	}

	/**
	 * The camera border shows only while its window has focus.
	 */
	@Override
	public boolean onFocusChange(int id, Window window, boolean focus) {
		switch (id) {
		case 804:
			View view = cameraContainer.findViewById(R.id.relative_camera_border);
			if (view != null) {
				if (focus) {
					view.setAlpha(1);
				} else {
					view.setAlpha(0);
				}
			}
			break;
		}

		return super.onFocusChange(id, window, focus);
	}

	/**
	 * Fallback preview with android.hardware.Camera: hides the texture, adds a SurfaceView to the
	 * background and opens camera id 1. A failure to open is only logged.
	 */
	@SuppressWarnings("deprecation")
	private void setupCameraPreview() {
		if (previewTexture != null) {
			previewTexture.setVisibility(View.GONE);
		}
		FrameLayout layout = (FrameLayout) cameraContainer.findViewById(R.id.relative_camera_background);
		View borderView = cameraContainer.findViewById(R.id.relative_camera_border);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.camera1_surfaceview,
				layout);

		SurfaceView surfaceView = (SurfaceView) view.findViewById(R.id.surfaceView);
		cameraPreview = new CameraPreview(this, surfaceView);
		cameraPreview.setBorder(borderView);
		cameraPreview.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		cameraPreview.setKeepScreenOn(true);

		try {
			Camera camera;

			camera = Camera.open(1);
			camera.startPreview();
			cameraPreview.setCamera(camera);
		} catch(RuntimeException e){
			Log.e("cameratag", "failed camera " + e.getMessage());
		}

	}

	/**
	 * Groups sizes as 4:3, 5:3 or 16:9 with integer math, so 1366 x 768 counts as 16:9 since 1366
	 * x 9 / 16 rounds down to 768. Order: 4:3 covering, 4:3 smaller, then 16:9, then 5:3; the
	 * first non-empty group gives its largest or smallest by area, and none falls back to the
	 * first choice.
	 */
	private static Size pickPreviewSize(Size[] choices, int prevWidth, int prevHeight, boolean requestLargest) {
		// Group the supported resolutions by aspect ratio and by whether they cover the preview size
		List<Size> bigEnough = new ArrayList<>();
		List<Size> smallEnough = new ArrayList<>();
		List<Size> bigEnough169 = new ArrayList<>();
		List<Size> smallEnough169 = new ArrayList<>();
		List<Size> bigEnough35 = new ArrayList<>();
		List<Size> smallEnough35 = new ArrayList<>();
		for (Size option : choices) {
			if (option.getHeight() == option.getWidth() * 3 / 4) {
				if (option.getWidth() >= prevWidth && option.getHeight() >= prevHeight) {
					bigEnough.add(option);
				} else {
					smallEnough.add(option);
				}
			}

			if (option.getHeight() == option.getWidth() * 3 / 5) {
				if (option.getWidth() >= prevWidth && option.getHeight() >= prevHeight) {
					bigEnough35.add(option);
				} else {
					smallEnough35.add(option);
				}
			}

			if (option.getHeight() == option.getWidth() * 9 / 16) {
				if (option.getWidth() >= prevWidth && option.getHeight() >= prevHeight) {
					bigEnough169.add(option);
				} else {
					smallEnough169.add(option);
				}
			}
		}

		List<Size> options;
		if (bigEnough.size() > 0) {
			options = bigEnough;
		} else if (smallEnough.size() > 0) {
			options = smallEnough;
		} else if (bigEnough169.size() > 0) {
			options = bigEnough169;
		} else if (smallEnough169.size() > 0) {
			options = smallEnough169;
		} else if (bigEnough35.size() > 0) {
			options = bigEnough35;
		} else if (smallEnough35.size() > 0) {
			options = smallEnough35;
		} else {
			options = null;
		}

		// Pick the largest or the smallest of those, assuming we found any
		if (options != null) {
			if (requestLargest) {
				return Collections.max(options, new SizeComparator());
			} else {
				return Collections.min(options, new SizeComparator());
			}
		} else {
			Log.e("ServiceScreenStreamer", "Couldn't find any suitable preview size");
			return choices[0];
		}
	}

    /**
     * Fills previewWidth and previewHeight: 128 x 96 for UVC, the android.hardware.Camera
     * preferred size on that path, else from the first camera not facing back. Its bound is the
     * largest size, so a 4:3 largest size wins, else the smallest 4:3, then 16:9 or 5:3 groups.
     * The longer side goes across in landscape.
     */
    private void choosePreviewSize() {
        if (getResources().getBoolean(R.bool.feature_uvc_camera_support)
                && isUvcCameraAttached()) {
            Log.d("ServiceScreenStreamer", "FIXME: try to get preferred size from uvc");
            previewWidth = 128;
            previewHeight = 96;
        } else {
            if (device.shouldUseCamera1InO111() && cameraPreview != null) {
                Camera.Size sz = cameraPreview.getPreferredSize();
                if (sz != null) {
                    previewWidth  = sz.width;
                    previewHeight = sz.height;
                    return;
                }
            }
            CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            try {
                for (String cameraId : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    // Skip back-facing cameras.
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK)
                        continue;

                    StreamConfigurationMap smap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    Size largest = Collections.max(Arrays.asList(smap.getOutputSizes(SurfaceTexture.class)), new SizeComparator());
                    Size result = pickPreviewSize(smap.getOutputSizes(SurfaceTexture.class), largest.getWidth(), largest.getHeight(), false);
                    if (isLandscapeMode()) {
                        previewWidth = Math.max(result.getWidth(), result.getHeight());
                        previewHeight = Math.min(result.getHeight(), result.getWidth());
                    } else {
                        previewHeight = Math.max(result.getWidth(), result.getHeight());
                        previewWidth = Math.min(result.getHeight(), result.getWidth());
                    }
                    this.cameraId = cameraId;
                    return;
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                Log.e("ServiceScreenStreamer", "NullPointerException e=" + e);
            }
        }
    }

    /**
     * Stores size and id of the first front camera, taking the largest size in the preferred group
     * that covers the view. Example: a 1080 x 1440 view with 4:3 sizes 1280 x 960 and 1920 x 1440
     * picks 1920 x 1440.
     */
    private void selectFrontCameraSize(int width, int height) {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                    StreamConfigurationMap smap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    previewSize = pickPreviewSize(smap.getOutputSizes(SurfaceTexture.class), width, height, true);
                    this.cameraId = cameraId;
                    return;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.e("ServiceScreenStreamer", "NullPointerException e=" + e);
        }
    }

    /**
     * Order: size, transform, border, permit, permission, open. The permit waits up to 2.5 seconds
     * and stays held until the state callback. A null camera id, when no front camera was found,
     * makes openCamera throw IllegalArgumentException, which marks camera2 as failed and falls
     * back.
     */
    private void openCamera(int width, int height) {
        selectFrontCameraSize(width, height);
        configureTransform(width, height);
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        View border = cameraContainer.findViewById(R.id.relative_camera_border);
        if (border != null) {
            border.getLayoutParams().width = width;
            border.getLayoutParams().height = height;
        }
        try {
            if (!cameraLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            if (!requestCameraPermission()) {
                cameraLock.release();
                hideStreamingWindows();
                return;
            }
            // A null handler delivers the callbacks on this thread's looper.
            manager.openCamera(cameraId, cameraStateCallback, null);
        } catch (CameraAccessException e) {
            cameraLock.release();
            Log.e("cameratag", "error 1: CameraAccessException");
            e.printStackTrace();
        } catch (InterruptedException e) {
            Log.e("cameratag", "error 2: InterruptedException");
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        } catch (IllegalArgumentException e) {
            cameraLock.release();
            Log.e("cameratag", "error 3: IllegalArgumentException");
            cameraFailed = true;
            setupCameraPreview();
        }
    }

    /**
     * Taking the permit waits for an open in progress; finally gives it back.
     */
    private void closeCamera() {
        try {
            cameraLock.acquire();
            if (captureSession != null) {
                captureSession.abortCaptures();
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (InterruptedException e) {
            Log.e("ServiceScreenStreamer", "closeCameraBase: " + e.getMessage());
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } catch (CameraAccessException e) {
            Log.e("ServiceScreenStreamer", "CameraAccessException: " + e.getMessage());
            e.printStackTrace();
        } finally {
            cameraLock.release();
        }
    }

    // Scales and rotates the preview to fit the view for the current display rotation.
    private void configureTransform(int viewWidth, int viewHeight) {
        if (previewTexture != null && previewSize != null) {
            float width = viewWidth;
            float height = viewHeight;
            RectF viewRect = new RectF(0.0F, 0.0F, width, height);
            float aspect = (float) previewSize.getWidth() / previewSize.getHeight();
            // Surface.ROTATION values run 0 to 3. For 90 and 270 the view is mapped to the swapped
            // buffer, scaled to cover and turned by (rotation - 2) x 90, so -90 or 90 degrees. For
            // 0 and 180 the buffer height is stretched by aspect + 0.1 and turned rotation x 180,
            // so 0 or 360.
            int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            Matrix matrix = new Matrix();
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            if (Surface.ROTATION_90 != rotation && Surface.ROTATION_270 != rotation) {
                if (rotation == Surface.ROTATION_0 || Surface.ROTATION_180 == rotation) {
                    RectF bufferRect = new RectF(0.0F, 0.0F, width, height * (aspect + 0.1F));
                    bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                    matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                    matrix.postRotate(rotation * 180, centerX, centerY);
                }
            } else {
                RectF bufferRect = new RectF(0.0F, 0.0F, previewSize.getHeight(), previewSize.getWidth());
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                float scale = Math.max(height / previewSize.getHeight(), width / previewSize.getWidth());
                matrix.postScale(scale, scale, centerX, centerY);
                matrix.postRotate((rotation - 2) * 90, centerX, centerY);
            }
            previewTexture.setTransform(matrix);
        }
    }

    /**
     * Needs the texture, preview size and an open device. The buffer is sized to the preview, one
     * Surface is the target, and once configured a repeating preview request runs with continuous
     * autofocus and auto-flash exposure; failure falls back to android.hardware.Camera.
     */
    private void createCameraPreviewSession() {
        if (previewTexture == null || previewSize == null || cameraDevice == null) {
            Log.e("ServiceScreenStreamer", "unable to create camera preview session");
            return;
        }
        try {
            SurfaceTexture texture = previewTexture.getSurfaceTexture();
            if (null == texture) {
                Log.e("ServiceScreenStreamer", "no SurfaceTexture for preview... stop!!!");
                return;
            }
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(surface);
            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    if (null == cameraDevice) {
                        return;
                    }
                    captureSession = session;
                    if (requestBuilder != null) {
                        try {
                            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                            captureRequest = requestBuilder.build();
                            captureSession.setRepeatingRequest(captureRequest, null, null);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e("ServiceScreenStreamer", "no mPreviewRequestBuilder");
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e("ServiceScreenStreamer", "onConfigureFailed");
                    setupCameraPreview();
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only while a camera2 device is open.
     */
    final boolean isCameraOpen() {
        return cameraDevice != null;
    }

    /**
     * Stops the UVC preview when connected, else closes any camera2 device; window 804 closes
     * either way.
     */
    final void stopCameraPreview() {
        if (uvcCameraHelper.isUvcConnected()) {
            uvcCameraHelper.stopPreview();
            closeWindow(804);
        } else {
            if (isCameraOpen()) {
                closeCamera();
            }
            closeWindow(804);
        }
    }

    /**
     * Hides the panel and popup when its visibility field is 1.
     */
    public void hideControlPanel() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getWindow(806).visibility == 1) {
                    Log.w("ServiceScreenStreamer", "hide control panel");
                    hideWindow(806);
                    setPopupTouchVisible(false);
                }
            }
        });
    }

    /**
     * Toggles the camera, so an open camera is turned off.
     */
    public void closeUvcCameraView() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.w("ServiceScreenStreamer", "close uvc camera view from helper");
                toggleCamera();
            }
        });
    }

    @Override
    public boolean onShow(final int id, Window window) {
        // Shown windows are recorded here too, covering shows not made through showWindow.
        if (!windowIds.contains(id)) {
            windowIds.add(id);
        }
        switch (id) {
            case 806:
                // The icon is dimmed during tutorial step 1, and the spinner starts.
                setSmallIconAlpha( tutorialStep != 1 );
                startPanelRotation();

                // The debug flag always disables the live button. Otherwise the button is enabled
                // only when cdnState is 203, chat is hidden and no countdown is running, and
                // left as it is in other cases.
                if (getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
                    setLiveButtonEnabled( false );
                } else if (cdnState == 203 && !chatVisible2 && countdownTimer == null) {
                    setLiveButtonEnabled( true );
                }
                break;
        }
        return super.onShow(id, window);
    }

    /**
     * Hiding the panel dims the icon and stops the spinner.
     */
    @Override
    public boolean onHide(int id, Window window) {
        switch (id) {
            case 806:
                setSmallIconAlpha( false );
                stopPanelRotation();
                break;
        }
        return super.onHide(id, window);
    }

    @Override
    public void onClick(View view) {

        O111Settings settings = O111Settings.getInstance(getApplicationContext());
        // The socket-test build handles only share, quick icon and finish; share starts the TCP
        // listener unless streaming, or toggles the UDP one.
        if (getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
            if (view.getId() == R.id.button_fullscreen_share) {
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
                return;
            } else if (view.getId() == R.id.image_small_icon || view.getId() == R.id.button_fullscreen_finish) {
                // these two keep working in debug mode
            } else {
                Log.d("ServiceScreenStreamer", "debug mode, you can't use other method. " + view.getId());
                return;
            }
        }
        switch (view.getId()) {
            // Both controls toggle between small and large chat.
            case R.id.button_chatroom_show:
            case R.id.imageview_chatroom_show:
                toggleChatScroll();
                break;
            case R.id.button_fullscreen_editortitle:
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
            // Settings: disconnects the CDN, disables the live button, clears the URL, hides
            // windows, sets appState 100 and opens settings.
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
                // Sharing needs the CDN's watch URL; the share-only-in-list flag picks the dialog.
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

                // Ready (1002): reads the personal-ending setting and resets the fade. CDN 5 asks
                // for a post first; others call startStreaming(false), so the mobile-data warning
                // may show.
                if (bcStateCode == 1002) {
                    personalEndingEnabled = O111Settings.getInstance(getBaseContext()).isPersonalEndingEnabled();
                    if (personalEndingEnabled) {
                        countdownTimer = null;
                    }
                    mTextureAlpha = 0;
                    super.setEnableLiveEndVideoFlag(personalEndingEnabled);
                    personalEndingPlaying = false;
                    int cdnSelection = cdnClient.getSwitchState(79111);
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
                    if (personalEndingEnabled) {
                        Log.v("ServiceScreenStreamer", "Playing personal ending");
                        mTextureAlpha = 0;
                        personalEndingPlaying = true;
                        if (bitrateText != null)
                            bitrateText.setVisibility(View.INVISIBLE);
                        setLiveButtonEnabled(false);
                        if (countdownTimer == null) {
                            // Runs for personalEndingMs (8000 ms) and ticks every 25 ms; onFinish
                            // ends the stream and clears the timer for the next run.
                            countdownTimer = new CountDownTimer(personalEndingMs, 25) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    if (millisUntilFinished < personalEndingMs - 100) {
                                        // Example: at 7000 ms left, alpha is (1 - 0.875) x 5 =
                                        // 0.625; from 6400 ms left it is capped at 1, so the fade
                                        // takes 1.6 seconds.
                                        float alpha = (1 - (float) millisUntilFinished / personalEndingMs) * 5;
                                        mTextureAlpha = alpha > 1 ? 1 : alpha;
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    handleStreamEnded();
                                    personalEndingPlaying = false;
                                    countdownTimer = null;
                                }
                            }.start();
                        }
                    } else {
                        handleStreamEnded();
                        personalEndingPlaying = false;
                    }
                }
                break;
            case R.id.image_small_icon:
                // After a drag the click is ignored. Tutorial step 1 moves to step 2, and steps 2
                // and 3 ignore it.
                if (dragMoveCount > dragThreshold) {
                    return;
                }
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
                // Toggles the panel: when its visibility field is 0 it is shown, laid out and
                // focused with the icon raised; otherwise hidden along with the popup.
                if (isWindowOpen(806)) {
                    int visibility = getWindow(806).visibility;
                    if (visibility == View.VISIBLE) {
                        updateChatRoomView();
                        showWindow(806);
                        refreshWindow(806);

                        if (isWindowOpen(809) && settings.isShowQuickButton()) {
                            bringToFront(809);
                        }
                        focusWindow(806);
                    } else {
                        hideWindow(806);
                        setPopupTouchVisible(false);
                    }
                } else {
                    // Without window 806 it is created and shown the same way.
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
                // The pending unstable message is cleared both before and after hiding the tip.
                if (streamHandler.hasMessages(NETWORK_COULD_BE_UNSTABLE)) {
                    streamHandler.removeMessages(NETWORK_COULD_BE_UNSTABLE);
                }

                hideWindow(821);

                if (streamHandler.hasMessages(NETWORK_COULD_BE_UNSTABLE)) {
                    streamHandler.removeMessages(NETWORK_COULD_BE_UNSTABLE);
                }
                break;
            case R.id.relative_popup_touch:
                setPopupTouchVisible(false);
                break;
            case R.id.textview_pop_title:
                // Opens the game list after hiding overlays and setting appState 100.
                hideStreamingWindows();
                appState = 100;
                openGameList(false);
                analyticsHelper.sendClickAction(R.string.ga_label_stream_control_choose_game);
                break;
            case R.id.textview_pop_edit_twitch_game:
                // The name dialog keeps the panel; only the popup closes.
                showEditGameDialog();
                analyticsHelper.sendClickAction(R.string.ga_label_stream_control_edit_game);
                setPopupTouchVisible(false);
                break;
            case R.id.textview_pop_description:
                // Opens the title editor with the current title and game name as extras.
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

    /**
     * Shows or hides the popup touch layer inside the panel; logs when there is no panel.
     */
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

    /**
     * Resets the chat to small when chat applies: supported, and either live or not limited to
     * streaming. The & does not short-circuit, so the flag expression is always read. The list
     * then scrolls to the newest line and follows new ones.
     */
    private void updateChatRoomView() {
        boolean supportChat = cdnClient.isSupportChatRoom();
        boolean chatVisibleWhenLive = getResources().getBoolean(R.bool.feature_enable_chat_room_only_when_streaming);
        if (supportChat & (chatVisibleWhenLive && isLiveRunning() || !chatVisibleWhenLive)) {
            bubbleState = 1001;
            if (controlPanel != null) {
                updateChatLayout(controlPanel, false);
            }
        }
        if (chatListView != null && chatMessages != null && chatMessages.size() > 0) {
            chatListView.setSelection(chatMessages.size() - 1);
            autoScroll = true;
        }
    }

    /**
     * False when there is no panel or no layer.
     */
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

    /**
     * Edits the game name, prefilled with alias or name; OK stores it on the selected game and
     * sends it. The keyboard opens and the dialog resizes for it.
     */
    private void showEditGameDialog() {
        Log.d("ServiceScreenStreamer", "edit twitch game");
        final StreamerApplication app = ((StreamerApplication) getApplication());
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_edit_game, null);
        final EditText editText = (EditText) dialogView.findViewById(android.R.id.edit);
        GameListItem item = app.getGameListItem();
        if (item != null) {
            String name = item.getAliasName();
            if (name == null || name.isEmpty()) {
                name = item.getName();
            }
            editText.setText(name);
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
            }
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();
    }

    /**
     * Sends the alias, else the name, with setting key 301; nothing is sent without a selected
     * game.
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
     * Starts a broadcast after checks. Off Wi-Fi a data warning shows unless declined before or
     * skipped by the argument; without projection or RTMP URL it tears down and opens the matching
     * screen. It then sets 1003, applies encoder settings, starts after the launch delay, hides
     * the panel by CDN, and starts receivers, analytics and the timer.
     */
    public void startStreaming(boolean checkMobileWarningShown) {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // True after the user ticked the do-not-show-again box in showLargeSizeDialog.
        boolean hasShownMobileData = PreferenceStore.getInstance(getBaseContext()).isLargeSizeShown();
        boolean isConnect = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if (isConnect) {

            if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI && !hasShownMobileData && !checkMobileWarningShown) {
                showLargeSizeDialog();
                return;
            }

            // Without projection, windows close and the game list reopens to ask for it.
            if (!hasMediaProjection()) {
                Log.e("ServiceScreenStreamer", "no MediaProjection, ask permission again");
                closeAllWindows();
                openGameList(true);
                return;
            }

            String rtmpUrl = null;

            if (cdnClient != null) {
                rtmpUrl = cdnClient.getRtmpUrl();
            }
            Log.v("ServiceScreenStreamer", "RTMP: " + rtmpUrl);

            // No URL: windows, recorder and CDN go, and the sign-in failed screen opens.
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

            // Chat joins now when it is limited to streaming.
            if (getResources().getBoolean(R.bool.feature_enable_chat_room_only_when_streaming)) {
                if (cdnClient != null && cdnClient.isSupportChatRoom()) {
                    chatOnlyWhenStreaming = true;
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

            // Chat follows new lines and starts small.
            autoScroll = true;
            bubbleState = 1001;
            setStreamState(1003);
            setLiveButtonEnabled(false);
            applyEncoderSettings();

            int delay = getResources().getInteger(R.integer.feature_delay_launch_app);
            if (delay <= 0) {
                delay = 1;
            }
            // Capture starts after the launch delay, clamped to at least 1 ms.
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

            // CDN 5 takes its cached title, 1 shows banner 813 unless a feature flag is set and
            // hides the panel at once, 0 sends the game name. Other CDNs hide the panel after 2
            // seconds, except in the socket-test build.
            switch (selectedPlatform) {
                case 5:
                    broadcastTitle = O111Settings.getInstance(this).getCachedCdnTitle(selectedPlatform);
                    refreshControlPanel();
                    hideWindowDelayed(806, 2000);
                    break;
                case 1:
                    if (!getResources().getBoolean(R.bool.feature_enable_youtube_gaming)) {
                        showWindow(813);
                    }
                    hideWindowDelayed(806, 1);
                    break;
                case 0:
                    sendGameNameToCdn();
                    hideWindowDelayed(806, 2000);
                    break;
                default:
                    if (getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
                        Log.w("ServiceScreenStreamer", "don't hide panel");
                    } else {
                        hideWindowDelayed(806, 2000);
                    }
                    break;
            }
            if (getResources().getBoolean(R.bool.feature_enable_wake_lock)) {
                acquireWakeLock();
            }

            // Marked before registering; handleStreamEnded and onDestroy unregister it.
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
            // streamStartMillis stores the start time in milliseconds here, and accumulatedTime
            // restarts at zero for each broadcast.
            streamStartMillis = System.currentTimeMillis();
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
	 * Starts one timer thread. It waits while the status is ready-to-start or cdnState is not 203,
	 * counts a second per loop while live, refreshing the label if the panel shows and the
	 * notification if enabled, and stops when live ends or stopStreamTimer runs.
	 */
	private void startStreamTimer() {
		// startThread being non-null stops a second start even before the new thread sets
		// isBroadcasting.
		if (!isBroadcasting && startThread == null) {
			startThread = new Thread(new Runnable() {
				@Override
				public void run() {
					isBroadcasting = true;
					elapsedSeconds = -1;
					while (isBroadcasting && startThread == Thread.currentThread()) {
						if (rtmpStatus == IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_READY_TO_START) {
							try {
								Thread.sleep(100L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							if (cdnState == 203) {
								if (isLiveStreaming()) {
									elapsedSeconds++;

									Window window = getWindow(806);
									if (window != null && window.visibility != 0) {
										updateCdnLabel();
									}
									if (notificationTimerEnabled) {
										updateNotification();
									}

									try {
										Thread.sleep(1000L);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} else {
									String format = String.format(Locale.US, "stream stopped? "
											+ "0x%X"
											+ " (time=%d)", rtmpStatus.value(), elapsedSeconds);
									Log.w(TAG, format);
									break;
								}
							} else {
								try {
									Thread.sleep(100L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}

					Log.v(TAG, "stream time counter ended!");
					updateCdnLabel();
				}
			});
			startThread.start();
		} else {
			Log.w(TAG, "stream time counter already started");
		}
	}

	/**
	 * The thread sees the change on its next check, within about a second.
	 */
	private void stopStreamTimer() {
		isBroadcasting = false;
		startThread = null;
	}

	/**
	 * OK saves the do-not-show-again choice if ticked and calls startStreaming(true), skipping
	 * this warning.
	 */
	private void showLargeSizeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog_Alert)
				.setTitle(getString(R.string.large_title));

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_largesize, null);

		final CheckBox chk = (CheckBox) view.findViewById(R.id.check_largesize_dontshowagain);

		builder.setView(view);
		builder.setPositiveButton(getString(R.string.large_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (chk.isChecked()) {
					Log.w(TAG, "Don't show again");
					PreferenceStore.getInstance(getBaseContext()).showLargeSize();
				}
				startStreaming(true);
			}
		});

		Dialog dialog = builder.create();
		if (dialog.getWindow() != null)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			} else {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
		dialog.show();
	}

	/**
	 * Analytics label for micMode; an unknown mode counts as normal.
	 */
	private String getMicModeLabel() {
		switch (micMode) {
			case MIC_MODE_NORMAL:
				return getString(R.string.ga_label_stream_mic_mode_normal);
			case MIC_MODE_PREPARE:
				return getString(R.string.ga_label_stream_mic_mode_prepare);
			case MIC_MODE_BE_BACK:
				return getString(R.string.ga_label_stream_mic_mode_be_back);
			case MIC_MODE_MUTE:
				return getString(R.string.ga_label_stream_mic_mode_mute);
		}

		return getString(R.string.ga_label_stream_mic_mode_normal);
	}

	/**
	 * Ends a broadcast: disables the button, stops, unregisters connectivity, releases the wake
	 * lock, adds camera time, sends durations, leaves the chat if limited to streaming, and sets
	 * the next state by CDN.
	 */
	private void handleStreamEnded() {
		int CdnType = -1;
		if (cdnClient != null) {
			CdnType = cdnClient.getSwitchState(79111);
		}

		setLiveButtonEnabled(false);
		stopStreaming();

		if (connectivityReceiver != null && receiverRegistered) {
			unregisterReceiver(connectivityReceiver);
			receiverRegistered = false;
		}

		if (getResources().getBoolean(R.bool.feature_enable_wake_lock)) {
			releaseWakeLock();
		}

		if (cameraOpened) {
			analyticsHelper.sendCameraOpenStatus(getBaseContext(), cameraWidth, cameraHeight, isLandscapeMode());

			long current = System.currentTimeMillis();
			long openDuration;
			// Camera time open since before the start counts only from the start.
			if (cameraOpenStart <= streamStartMillis) {
				openDuration = System.currentTimeMillis() - streamStartMillis;
			} else {
				openDuration = current - cameraOpenStart;
			}

			accumulatedTime += openDuration;
		}

		long totalStreamingDuration = 0;
		// Without a start time the counted seconds are used. Example: a start at 10,000,000 ms and
		// an end at 10,600,000 give 600,000.
		if (streamStartMillis <= 0) {
			totalStreamingDuration = elapsedSeconds * 1000;
		} else {
			totalStreamingDuration = System.currentTimeMillis() - streamStartMillis;
		}

		if (cdnClient != null) {
			analyticsHelper.sendTotalBroadcastTime(CdnType, totalStreamingDuration);
		}
		analyticsHelper.sendCameraOpenTimeRatio(accumulatedTime, totalStreamingDuration);

		if (getResources().getBoolean(R.bool.feature_enable_chat_room_only_when_streaming)) {
			if (cdnClient != null && cdnClient.isSupportChatRoom()) {
				cdnClient.partChannel();
				chatMessages.clear();
				refreshChatRoom();
			}
		}

		// CDN 0, 2 and 3 return to ready (1002), 1 goes to 1005, and 5 clears the title; others
		// keep the state.
		switch (CdnType) {
			case 0: {
				setStreamState(BC_STATE_START_BROADCAST);
				break;
			}
			case 1: {
				setStreamState(BC_STATE_CALL_ENDED);
				break;
			}
			case 2: {
				setStreamState(BC_STATE_START_BROADCAST);
				break;
			}
			case 3: {
				setStreamState(BC_STATE_START_BROADCAST);
				break;
			}
			case 5: {
				broadcastTitle = "";
				refreshControlPanel();
				break;
			}
		}

		updateNotification();
	}

	/**
	 * Share list with preloaded targets; both dialogs share through the resolve info, or by
	 * package when that feature is off.
	 */
	private void showShareDialog(final String tittle, final String message) {
		Dialog dialog = ShareHelper.createPreloadShareDialog(this, new ShareHelper.OnShareClickListener() {
			@Override
			public void onShareClick(int position, ResolveInfo resolveInfo) {
				if (getResources().getBoolean(R.bool.feature_enable_share_activity)) {
					shareWithResolveInfo(tittle, message, resolveInfo);
				} else {
					String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
					shareLiveLink(tittle, message, packageName);
				}
			}
		}, R.layout.game_item_dark);
		if (dialog.getWindow() != null)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			} else {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}

		dialog.show();
	}

	private void showShareDialogAlt(final String tittle, final String message) {
		Dialog dialog = ShareHelper.createShareDialog(this, new ShareHelper.OnShareClickListener() {
			@Override
			public void onShareClick(int position, ResolveInfo resolveInfo) {
				if (getResources().getBoolean(R.bool.feature_enable_share_activity)) {
					shareWithResolveInfo(tittle, message, resolveInfo);
				} else {
					String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
					shareLiveLink(tittle, message, packageName);
				}
			}
		}, R.layout.game_item_dark);
		if (dialog.getWindow() != null)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			} else {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}

		dialog.show();
	}

	/**
	 * Shares the watch URL to one package, then hides the panel.
	 */
	private void shareLiveLink(String title, String message, String packageName) {
		Intent intent = ShareHelper.createPackageShareIntent(this, title, message, packageName, cdnClient.getHttpUrl());

		startActivity(intent);

		hideWindow(806);
		setPopupTouchVisible(false);
	}

	/**
	 * NEW_TASK is needed to start an activity from a service, and CLEAR_TASK starts the target's
	 * task fresh. The text is title then message.
	 */
	private void shareWithResolveInfo(String title, String message, ResolveInfo resolveInfo) {
		Intent intent = ShareHelper.createShareIntentWithExtras(this, title, String.format("%s %s", title, message), resolveInfo, cdnClient.getHttpUrl());

		String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivity(intent);

		hideWindow(806);
		setPopupTouchVisible(false);

		analyticsHelper.sendShareAction(packageName, isLiveStreaming());
	}

	/**
	 * parent names the caller; forced_permission asks the list to request projection again.
	 */
	private void openGameList(boolean hasPermission) {
		Intent intent = new Intent(this, GameListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Bundle bundle = new Bundle();
		bundle.putString("parent", "full_screen");

		bundle.putBoolean("forced_permission", hasPermission);

		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Copies bitrate, frame rate and key-frame interval from settings, and the CDN's RTMP URL,
	 * into the encoder.
	 */
	private void applyEncoderSettings() {
		O111Settings settings = O111Settings.getInstance(getBaseContext());
		setMediaCodecBitRate(settings.getVideoBitrate());
		setMediaCodecFrameRate(settings.getVideoFrameRate());
		setMediaCodecIFrameInterval(settings.getVideoIFrame());

		setGStreamerRtmpUrl(cdnClient.getRtmpUrl());
	}

	/**
	 * The state changes at once; the panel, icon and mic banners refresh on the main thread.
	 */
	private void setStreamState(final int nextState) {
		bcStateCode = nextState;

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				refreshControlPanel();
				updateFullscreenLayout();
				updateMicButtons();
			}
		});
	}

	/**
	 * States 1002, 1004 and 1005 show the idle icon, dimmed in tutorial step 1; others show the
	 * streaming icon. Alpha follows whether window 806's visibility field is not 0.
	 */
	private void updateFullscreenLayout() {
		Window window = getWindow(806);
		if (window == null) {
			setSmallIconAlpha(false);
			return;
		}

		boolean newVisible = (window.visibility != 0);
		if (bcStateCode == BC_STATE_START_BROADCAST
				|| bcStateCode == BC_STATE_CALLING_COME_IN
				|| bcStateCode == BC_STATE_CALL_ENDED) {
			setSmallIconAlpha(newVisible && tutorialStep != 1);
			setSmallIconState(false);
		} else {
			setSmallIconAlpha(newVisible);
			setSmallIconState(true);
		}
	}

	/**
	 * Syncs the panel with bcStateCode: in 1002, 1004 and 1005 options and finish are on and the
	 * channel title shows; otherwise they are off, the broadcast title shows, and bitrate shows
	 * when chat is small. Share needs the watch URL.
	 */
	final void refreshControlPanel() {
		final Window window = getWindow(806);
		if (window == null || controlPanel == null) {
			return;
		}

		ImageView LiveImage = (ImageView) controlPanel.findViewById(R.id.image_live);
		updateLiveImage(LiveImage);
		updateCdnLabel();

		View btnOptions = controlPanel.findViewById(R.id.button_fullscreen_opitions);
		View btnFinish = controlPanel.findViewById(R.id.button_fullscreen_finish);
		TextView titleText = (TextView) controlPanel.findViewById(R.id.text_fullscreen_title);
		boolean newVisible = (window.visibility != 0);

		View btnShare = controlPanel.findViewById(R.id.button_fullscreen_share);
		if (btnShare != null) {
			btnShare.setEnabled(cdnClient != null && cdnClient.getHttpUrl() != null);
			if (getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
				btnShare.setEnabled(true);
			}
		}

		if (bcStateCode == BC_STATE_START_BROADCAST
				|| bcStateCode == BC_STATE_CALLING_COME_IN
				|| bcStateCode == BC_STATE_CALL_ENDED) {
			setSmallIconAlpha(newVisible && tutorialStep != 1);
			if (btnOptions != null) {
				btnOptions.setEnabled(true);
			}

			if (btnFinish != null) {
				btnFinish.setEnabled(true);
			}

			if (titleText != null) {
				titleText.setText(getChannelTitle());
			}

			if (bitrateText != null) {
				bitrateText.setVisibility(View.INVISIBLE);
			}

		} else {
			if (btnOptions != null) {
				btnOptions.setEnabled(false);
			}

			if (btnFinish != null) {
				btnFinish.setEnabled(false);
			}

			setSmallIconAlpha(newVisible);

			if (titleText != null) {
				titleText.setText(broadcastTitle);
			}

			if (bitrateText != null) {
				bitrateText.setText(getString(R.string.upload_bitrate_k, uploadBitrateKbps));
				bitrateText.setVisibility(bubbleState == BUBBLE_STATE_VISIBLE
						? View.VISIBLE : View.INVISIBLE);
			}

		}

		refreshPopupView();
	}

	/**
	 * Channel title resource by CDN index; index 3 is a fixed literal and anything unknown is
	 * (null).
	 */
	private String getChannelTitle() {
		if (cdnClient != null) {
			int cdnType = cdnClient.getSwitchState(79111);
			if (cdnType == 0) {
				return getString(R.string.title_twitch_channel);
			} else if (cdnType == 1) {
				return getString(R.string.title_youtube_channel);
			} else if (cdnType == 2) {
				return getString(R.string.title_livehousein_channel);
			} else if (cdnType == 3) {
				return "Ustream";
			} else if (cdnType == 5) {
				return getString(R.string.title_facebook_channel);
			}
		}
		return "(null)";
	}

	/**
	 * Stream-on image for 1002, stream-off for 1003; 1004 and 1005 disable the image without
	 * changing it.
	 */
	private void updateLiveImage(final ImageView image) {
		if (image == null) {
			return;
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				switch (bcStateCode) {
					case BC_STATE_START_BROADCAST:
						image.setImageResource(R.drawable.control_panel_button_stream_on);
						break;
					case BC_STATE_STOP_BROADCAST:
						image.setImageResource(R.drawable.control_panel_button_stream_off);
						break;
					case BC_STATE_CALLING_COME_IN:
						image.setEnabled(false);
						break;
					case BC_STATE_CALL_ENDED:
						image.setEnabled(false);
						break;
				}
			}
		});
	}

	private boolean isStreamActive() {
		boolean active = isLiveStreaming();
		// personalEndingPlaying counts only when personalEndingEnabled is set.
		if (personalEndingEnabled) {
			active = active && !personalEndingPlaying;
		}
		return active;
	}

	/**
	 * The CDN name view shows the elapsed time while the stream is active, else blank; the
	 * edit-game link shows only for CDN 0.
	 */
	final void updateCdnLabel() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int cdnType = cdnClient.getSwitchState(79111);

				if (cdnNameText == null && controlPanel != null) {
					cdnNameText = (TextView) controlPanel.findViewById(R.id.text_cdnName);
				}

				if (cdnNameText != null) {
					if (elapsedSeconds < 0 || !isStreamActive()) {
						cdnNameText.setText("");
					} else {
						cdnNameText.setText(formatElapsed(elapsedSeconds));
					}
				}
				if (controlPanel != null) {
					View editText = controlPanel.findViewById(R.id.textview_pop_edit_twitch_game);
					if (editText != null) {
						editText.setVisibility(
								(cdnType == 0) ? View.VISIBLE : View.GONE);
					}
				}
			}
		});
	}

	/**
	 * Example: 3725 seconds gives 1:02:05, and 125 seconds gives 02:05.
	 */
	private String formatElapsed(long elapsed) {
		long seconds = elapsed % 60;
		long minutes = ((long) (elapsed / 60)) % 60;
		long hours = (long) (elapsed / (60 * 60));

		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}

		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	/**
	 * Updates the description prompt and title by CDN: 0, 2 and 3 load cached then server titles,
	 * 1 does the same or builds a default title, and 5 clears it. Without a client only the panel
	 * refreshes; the socket-test build returns.
	 */
	final void refreshTitle() {
		if (cdnClient == null) {
			refreshControlPanel();
			return;
		}

		if (getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
			return;
		}

		final View controlPanel = this.controlPanel;
		final TextView description = controlPanel == null ? null
				: (TextView) controlPanel.findViewById(R.id.textview_pop_description);

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (description != null) {
					description.setText(getPopupTitleRes());
				}
			}
		});

		final int cdnType = cdnClient.getSwitchState(79111);
		switch (cdnType) {
			case 0:
			case 2:
			case 3:
				loadCdnTitle(cdnType);
				break;
			case 1:
				if (getResources().getBoolean(R.bool.feature_enable_youtube_gaming)) {
					loadCdnTitle(cdnType);
				} else {
					updateBroadcastTitle();
				}
				break;
			case 5:
				clearBroadcastTitle();
				break;
		}
	}

	/**
	 * Shows the cached title at once, then fetches on a new thread; a non-null result is cached
	 * and shown. Offline keeps the cached title.
	 */
	private void loadCdnTitle(final int cdnType) {
		final O111Settings settings = O111Settings.getInstance(getBaseContext());
		final Handler handler = new Handler(Looper.getMainLooper());

		broadcastTitle = settings.getCachedCdnTitle(cdnType);
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshControlPanel();
			}
		});

		if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
			Log.w(TAG, "no network, cannot get from server");
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				String title = cdnClient.getCdnTitle();
				if (title != null) {
					broadcastTitle = title;

					settings.putCachedCdnTitle(cdnType, broadcastTitle);
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						refreshControlPanel();
					}
				});
			}
		}).start();
	}

    /**
     * Builds a title for CDN 1: cached, or a default from the user name and game, cut to the
     * limit, sent with key 1, cached and shown. Example: limit 100 cuts a 120-character title to
     * 100.
     */
    private void updateBroadcastTitle() {
        final O111Settings settings = O111Settings.getInstance(getBaseContext());

        Handler mainHandler = new Handler(Looper.getMainLooper());

        StreamerApplication application = (StreamerApplication) getApplication();
        String game = gameName;
        if (application.getGameListItem() != null) {
            GameListItem item = application.getGameListItem();
            game = item.getAliasName().isEmpty() ? item.getName() : item.getAliasName();
        }

        broadcastTitle = settings.getCachedCdnTitle(
                1, getString(R.string.title_youtube_default_broadcast_name, cdnClient.getUserName(1), game));
        if (broadcastTitle == null || broadcastTitle.isEmpty()) {
            broadcastTitle = getString(R.string.title_youtube_default_broadcast_name, cdnClient.getUserName(1), game);
        }

        final int limit = cdnClient.getTitleLengthLimit(1);
        if (limit > 0 && broadcastTitle.length() > limit) {
            broadcastTitle = broadcastTitle.substring(0, limit);
        }

        try {
            cdnClient.updateCdnSetting2(1, broadcastTitle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        settings.putCachedCdnTitle(1, broadcastTitle);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshControlPanel();
            }
        });
    }

    /**
     * For CDN 5: disables the description, clears the title unless live, then sends and caches it.
     */
    private void clearBroadcastTitle() {
        final O111Settings settings = O111Settings.getInstance(getBaseContext());

        Handler mainHandler = new Handler(Looper.getMainLooper());

        final TextView descriptionView = controlPanel == null? null :
                (TextView) controlPanel.findViewById(R.id.textview_pop_description);

        mainHandler.post(new Runnable(){
            @Override
            public void run(){
                if (descriptionView != null)
                    descriptionView.setEnabled(false);
            }
        });

        if (bcStateCode != 1003) {
            broadcastTitle = "";
        }

        try {
            cdnClient.updateCdnSetting2(1, broadcastTitle);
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
     * Hides the window after milli milliseconds on the main thread.
     */
    private void hideWindowDelayed(final int id, int milli) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                hideWindow(id);
            }
        }, milli);
    }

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

        // During the tutorial all other keys are consumed.
        if (tutorialStep >= 1 &&
                tutorialStep <= 3) {
            Log.w("ServiceScreenStreamer", "still in tutorial");
            return true;
        }

        // Press: the camera window focuses the panel; others close the popup or hide the panel. A
        // release on the panel focuses it and is consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (id == 804) {
                focusWindow(806);
            }
            else {
                if (isPopupTouchVisible()) {
                    setPopupTouchVisible(false);
                }
                else if (id == 806) {
                    hideWindow(806);
                    setPopupTouchVisible(false);
                }
            }
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (id == 806) {
                focusWindow(806);
                return true;
            }
        }
        return super.onKeyEvent(id, window, event);
    }

    /**
     * The window is captured now; the description is rebuilt on the main thread if it existed.
     */
    final void refreshPopupView() {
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
     * Rebuilds the inner frame: live (1003) uses the per-CDN layout with title and counts; other
     * states the description layout with title and channel.
     */
    private void populateDescription(View view) {
        FrameLayout relative = (FrameLayout) view.findViewById(R.id.relative_insidewindow);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (relative != null) {

            relative.removeAllViews();

            switch (bcStateCode) {
                case 1001:
                case 1002:
                case 1004:
                case 1005:
                    View newViewK = inflater.inflate(R.layout.window_inside_description, relative);
                    TextView textViewJ = (TextView) newViewK.findViewById(R.id.text_fullscreen_description);
                    TextView textViewK = (TextView) newViewK.findViewById(R.id.text_fullscreen_title);
                    if (textViewJ != null)
                        textViewJ.setText(broadcastTitle);
                    if (textViewK != null)
                        textViewK.setText(getChannelTitle());
                    break;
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

        // The default is the index-1 layout, also used for unknown CDNs.
        int typeId = R.layout.user_youtube;

        if (cdnClient != null) {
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

    private int getPopupTitleRes() {

        // CDNs 0, 1 and 5 ask for a broadcast title; others for a name.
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

    /**
     * 0xff is opaque; 0x78 is 120 of 255, about 47 percent.
     */
    private void setSmallIconAlpha(boolean enabled) {
        View view = getWindow(809);
        if (view == null)
            return;

        // Needs window 809; the icon is found through quickPanelView.
        ImageView icon = (ImageView) quickPanelView.findViewById(R.id.image_small_icon);

        if (icon != null) {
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

    /**
     * Undoes setup when leaving: ends a live stream, stops audio and headset watching, removes the
     * orientation overlay, closes windows, chat and CDN, unmutes, leaves the foreground, clears
     * the game and resets app mode, tutorial and foreground flag.
     */
    final void onLeaveApp() {

        Log.d("ServiceScreenStreamer", "leave app");
        appState = 102;

        if (isLiveRunning()) {
            handleStreamEnded();
        }

        stopAudioRecorder();
        unregisterHeadsetReceiver();

        // -1 adds no overlay and removes the current one.
        setOverlayOrientation(-1);

        hideAllWindows();

        stopChatSession();


        analyticsHelper.sendLeaveApp();
        analyticsHelper.changeAppMode(2417);

        setMicrophoneMute(false);
        micMode = 1001;

        if (overlayView != null) {
            final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(overlayView);
            }
            overlayView = null;
        }
        stopForeground(true);


        StreamerApplication application = (StreamerApplication) getApplication();
        application.setGameListItem(null);


        application.setAppMode(2417);
        tutorialStep = 0;
        appForeground = false;

        ((StreamerApplication) getApplication()).setMultiWindowEnabled(false);

        if (getResources().getBoolean(R.bool.debug_bc310_socket_test))
            stopListenThread();
    }

    /**
     * Closes each window by id; stopCameraPreview closes the camera window.
     */
    private void hideAllWindows() {

        closeWindow(806);
        closeWindow(809);
        closeWindow(814);
        closeWindow(815);

        closeWindow(813);
        closeWindow(801);

        stopCameraPreview();
        closeWindow(821);
        closeWindow(822);
    }

    /**
     * Leaves the channel only if it was joined at connect time; always disconnects.
     */
    private void stopChatSession() {
        if (cdnClient.isSupportChatRoom()) {
            if (!getResources().getBoolean(R.bool.feature_enable_chat_room_only_when_streaming)) {
                cdnClient.partChannel();
                chatMessages.clear();
            }
        }

        cdnClient.disconnect();
    }

    /**
     * Zeroes the counts and posts them, then starts one polling thread: every 60 seconds for CDN
     * 1, else 30, while live and authorized. CDN 1 reads likes and dislikes, CDN 0 followers and
     * views into the same slots. Changes update notification, panel and bubble.
     */
    private void startCounterThread() {

        dislikeCount = 0;
        likeCount = 0;
        viewerCount = 0;
        updateNotification();

        if (counterThread != null) {
            Log.w("ServiceScreenStreamer", "don't start, use old thread");
            return;
        }

        final int cdnId = cdnClient.getSwitchState(79111);
        final int delay = (cdnId == 1) ? 60000 : 30000;

        counterThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isLiveRunning()) {
                    if (cdnClient != null && cdnClient.isAuthorized(cdnId)) {

                        int newLikes = likeCount;
                        int newDislikes = dislikeCount;
                        int newCount = viewerCount;
                        Bundle b = cdnClient.getStatusBundle();
                        if (b != null) {
                            newCount = b.getInt("viewers", viewerCount);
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

                        // Only a change triggers the updates.
                        if (newCount != viewerCount || newLikes != likeCount || newDislikes != dislikeCount) {
                            viewerCount = newCount;
                            likeCount = newLikes;
                            dislikeCount = newDislikes;
                            updateNotification();
                            updateCounterViews();
                            showViewerCount(newCount, newLikes, newDislikes);
                        }

                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        Log.w("ServiceScreenStreamer", "stop query");
                        break;
                    }
                }
                Log.v("ServiceScreenStreamer", "live counter update stopped");
                counterThread = null;
            }
        });

        counterThread.start();
    }

    /**
     * Writes the counts into the panel's three text views on the main thread.
     */
    private void updateCounterViews() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                if (controlPanel == null)
                    return;

                TextView countA = (TextView) controlPanel.findViewById(R.id.textView1);
                if (countA != null) countA.setText(String.valueOf(viewerCount));

                TextView countB = (TextView) controlPanel.findViewById(R.id.textView2);
                if (countB != null) countB.setText(String.valueOf(likeCount));

                TextView countC = (TextView) controlPanel.findViewById(R.id.textView3);
                if (countC != null) countC.setText(String.valueOf(dislikeCount));
            }
        });
    }

    // the arguments are icon resources; a value of 0 hides the icon and its text
    private void updateNotificationCounts(int countA, int countB, int countC) {
        // Works on the views from the last getPersistentNotification call.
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

            if (a != null) notificationViews.setTextViewText(R.id.text_viewed, a);
            if (b != null) notificationViews.setTextViewText(R.id.text_like, b);
            if (c != null) notificationViews.setTextViewText(R.id.text_dislike, c);
        }
    }

    /**
     * Counts become text through setNotificationTexts.
     */
    private void setNotificationCounts(int countA, int countB, int countC) {
        setNotificationTexts(String.valueOf(countA), String.valueOf(countB), String.valueOf(countC));
    }

    /**
     * A front camera feature, or with UVC support an attached device.
     */
    private boolean hasCameraSupport() {

        boolean hasCamera = false;

        PackageManager packageManager = getPackageManager();

        if (getBaseContext().getResources().getBoolean(R.bool.feature_uvc_camera_support)) {
            hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) ||
                    isUvcCameraAttached();
        }
        else {
            hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        }

        return hasCamera;
    }

    /**
     * Enables the live frame and image and shows the progress indicator while disabled; the value
     * is stored even without window 806.
     */
    private void setLiveButtonEnabled(boolean enabled) {

        final Window window = getWindow(806);

        if (window != null) {
            View container = window.findViewById(R.id.frame_live);
            if (container != null) container.setEnabled(enabled);

            View icon = window.findViewById(R.id.image_live);
            if (icon != null)
                icon.setEnabled(enabled);

            View progress = window.findViewById(R.id.stream_progress_indicator);
            if (progress != null)
                progress.setVisibility(enabled? View.GONE : View.VISIBLE);
        }
        liveButtonEnabled = enabled;
    }

    /**
     * Disables now; after the clamped delay lays out again, enables (except in the socket-test
     * build) and shows the panel.
     */
    private void enableLiveButtonDelayed() {

        setLiveButtonEnabled(false);

        int delay = getResources().getInteger(R.integer.feature_delay_enable_stream_button);
        delay = Math.max(delay, 1);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                refreshWindow(806);
                if (getResources().getBoolean(R.bool.debug_bc310_socket_test))
                    setLiveButtonEnabled(false);
                else
                    setLiveButtonEnabled(true);

                showWindow(806);
            }
        }, delay);
    }

    /**
     * Applies getParams again; does nothing when the window is missing.
     */
    private void refreshWindow(int id) {

        Window window = getWindow(id);

        if (window != null)
            updateViewLayout(id, getParams(id, window));
    }

    /**
     * When projection stops: stops a live stream, hides overlays, leaves the foreground, and
     * reopens the game list to ask again if a game was selected.
     */
    @Override
    protected void onMediaProjectionStopped() {
        Log.w("ServiceScreenStreamer", "onMediaProjectionStopped: " + isLiveStreaming());

        if (isLiveRunning())
            stopStreaming();

        hideStreamingWindows();
        stopForeground(true);


        if (((StreamerApplication) getApplication()).getGameListItem() != null) {
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            openGameList(true);
        }
    }

    @Override
    protected void onVirtualDisplayPaused() {
        virtualDisplayPaused = true;
    }

	@Override
	protected void onVirtualDisplayResumed() {
		// The toast shows only after a pause.
		if (virtualDisplayPaused) {
			AvtToast.makeText(getBaseContext(), R.string.toast_resume_broadecast, Toast.LENGTH_LONG).show();
		}
		virtualDisplayPaused = false;
	}

	/**
	 * One screen-dim lock without a timeout; releaseWakeLock drops it.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			if (pm != null) {
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getAppName());
			}
			if (wakeLock != null) {
				wakeLock.acquire();
			}
			Log.v("ServiceScreenStreamer", "Acquires the wake lock.");
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			Log.v("ServiceScreenStreamer", "Releases the wake lock.");
			wakeLock = null;
		}
	}

	@Override
	public int getAppIcon() {
		return R.drawable.ic_launcher;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.w("ServiceScreenStreamer", ">>>>>>>>>> onLowMemory()");
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Log.w("ServiceScreenStreamer", ">>>>>>>>>> onTrimMemory() level=" + level);
	}

	/**
	 * Removing the task leaves the app.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.w("ServiceScreenStreamer", ">>>>>>>>>> onTaskRemoved() " + rootIntent.toString());
		super.onTaskRemoved(rootIntent);
		onLeaveApp();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		toggleChatScroll();
	}

	/**
	 * Toggles chat size, large only with more than 3 lines, and keeps the position, the newest
	 * while following.
	 */
	private void toggleChatScroll() {
		int lastPos = chatListView != null ? chatListView.getLastVisiblePosition() : 0;
		if (bubbleState == 1002) {
			bubbleState = 1001;
			updateChatLayout(controlPanel, false);
		} else if (bubbleState == 1001) {
			if (chatMessages != null && hasEnoughMessages()) {
				bubbleState = 1002;
				updateChatLayout(controlPanel, false);
			}
		}
		if (autoScroll && chatMessages != null && chatMessages.size() > 0) {
			lastPos = chatMessages.size() - 1;
		}

		if (chatListView != null) {
			chatListView.setSelection(lastPos);
		}
	}

	/**
	 * Example: 4 lines qualify, 3 do not.
	 */
	private boolean hasEnoughMessages() {
		return (chatMessages != null) && (chatMessages.size() > 3);

	}

	/**
	 * Lays out the bubble, then shows queued lines on a background thread 200 ms apart and sets
	 * mode 1001. Example: 5 lines take about a second. An empty queue sets 1001 at once.
	 */
	private void flushPendingMessages() {
		refreshWindow(822);
		if (pendingMessages.size() == 0) {
			chatMessageMode = 1001; // back to normal
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				while (true) {
					String data;
					synchronized (pendingMessages) {
						if (pendingMessages.isEmpty()) {
							break;
						}
						data = pendingMessages.remove(0);
					}
					showChatMessage(data);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				chatMessageMode = 1001; // back to normal
			}
		};

		new Thread(r).start();
	}

	/**
	 * Extends the hide deadline even when chat display is off. On the main thread it shows the
	 * line as HTML with images and sizes the background: width = min(680 dp, 80 dp + text width),
	 * so density 2 and 400 px of text give 560 px.
	 */
	private void showChatMessage(final String data) {
		Handler handler = new Handler(Looper.getMainLooper());
		resetHideTimer();
		if (!O111Settings.getInstance(getApplicationContext()).isShowChatMessage()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// isWindowVisible is true when window 806 is missing or its visibility field is 0.
				if (!isWindowVisible(806)) {
					return;
				}

				if (chatTextView != null) {
					chatTextView.setVisibility(View.VISIBLE);
					chatTextView.setBaseText(data);
					UrlImageParser mUrlImageParser = new UrlImageParser(getBaseContext(), chatTextView,
							chattingAdapter == null ? null : chattingAdapter.getIconCache());
					Spanned html = Html.fromHtml(data, mUrlImageParser, null);
					chatTextView.setText(html);

					Rect bounds = new Rect();

					String str = "";

					if (chatTextView.getText() != null) {
						str = chatTextView.getText().toString();
					}

					TextPaint textPaint = chatTextView.getPaint();

					textPaint.getTextBounds(str, 0, str.length(), bounds);

					int width = Math.min(dpToPx(680), dpToPx(80) + bounds.right - bounds.left);

					setChatWidth(width);
				}
				if (cameraFrame != null) {
					cameraFrame.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Only in mode 1001; extends the deadline and shows counts at 150 dp when viewer info is
	 * enabled.
	 */
	private void showViewerCount(int notify, int like, int dislike) {

		if (chatMessageMode != 1001) {
			return;
		}
		resetHideTimer();
		if (!O111Settings.getInstance(getApplicationContext()).isShowViewerInfo()) {
			return;
		}

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!isWindowVisible(806)) {
					return;
				}

				setChatWidth(dpToPx(150));
				if (cameraFrame != null) {
					cameraFrame.setVisibility(View.VISIBLE);
					TextView textView = (TextView) cameraFrame.findViewById(R.id.textView1);
					if (textView != null) {
						textView.setText(String.valueOf(viewerCount));
					}
					textView = (TextView) cameraFrame.findViewById(R.id.textView2);
					if (textView != null) {
						textView.setText(String.valueOf(likeCount));
					}
					textView = (TextView) cameraFrame.findViewById(R.id.textView3);
					if (textView != null) {
						textView.setText(String.valueOf(dislikeCount));
					}
				}
				if (chatTextView != null) {
					chatTextView.setVisibility(View.GONE);
				}
			}
		});

	}

	@SuppressLint("RtlHardcoded")
	private void layoutChatForSide() {
		// Left side puts the controls left and leaves 60 dp on the left of the text for the icon;
		// the right side mirrors it.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The side is chosen by comparing smallX with half of
				// getDisplayDimension(true): left when it is at most half. setChatWidth uses the
				// same test, so the two stay in step.
				boolean layoutLeft = smallX <= getDisplayDimension(true) / 2;
				if (layoutLeft) {
					if (controlLayout != null) {
						FrameLayout.LayoutParams params;
						params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.LEFT;
						controlLayout.setLayoutParams(params);
					}
					if (chatTextView != null) {
						chatTextView.setGravity(Gravity.LEFT);
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chatTextView
								.getLayoutParams();
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						layoutParams.rightMargin = dpToPx(12);
						layoutParams.leftMargin = dpToPx(60);
						chatTextView.setLayoutParams(layoutParams);
						chatTextView.setGravity(Gravity.LEFT);
					}
				} else {
					if (controlLayout != null) {
						FrameLayout.LayoutParams params;
						params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.RIGHT;
						controlLayout.setLayoutParams(params);
					}
					if (chatTextView != null) {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chatTextView
								.getLayoutParams();
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
						layoutParams.rightMargin = dpToPx(60);
						layoutParams.leftMargin = dpToPx(12);
						chatTextView.setLayoutParams(layoutParams);
						chatTextView.setGravity(Gravity.RIGHT);
					}
				}
			}
		});
	}

	/**
	 * Sets the width on the background for the icon's side and hides the other one.
	 */
	private void setChatWidth(final int widthIn) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				boolean layoutLeft = smallX <= getDisplayDimension(true) / 2;
				if (layoutLeft) {
					if (backgroundView != null) {
						backgroundView.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) backgroundView
								.getLayoutParams();
						layoutParams.width = widthIn;
						backgroundView.setLayoutParams(layoutParams);
					}
					if (cameraSurfaceView != null) {
						cameraSurfaceView.setVisibility(View.GONE);
					}
				} else {
					if (backgroundView != null) {
						backgroundView.setVisibility(View.GONE);
					}
					if (cameraSurfaceView != null) {
						cameraSurfaceView.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cameraSurfaceView
								.getLayoutParams();
						layoutParams.width = widthIn;
						cameraSurfaceView.setLayoutParams(layoutParams);
					}
				}
			}
		});
	}

	/**
	 * Hides both chat backgrounds.
	 */
	private void hidePanels() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (backgroundView != null) {
					backgroundView.setVisibility(View.GONE);
				}
				if (cameraSurfaceView != null) {
					cameraSurfaceView.setVisibility(View.GONE);
				}
			}
		});
	}

	// Pushes the hide deadline forward; a single background thread hides the overlays once it passes.
	private void resetHideTimer() {
		// Example: a line at 0 s sets the deadline to 2 s, another at 1.5 s moves it to 3.5 s; the
		// thread polls every 200 ms and hides near 3.5 s.
		messageDeadline = System.currentTimeMillis() + 2000L;
		if (broadcastFlag) {
			return;
		}
		broadcastFlag = true;
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshWindow(822);
			}
		});
		Runnable r = new Runnable() {
			@Override
			public void run() {
				while (System.currentTimeMillis() <= messageDeadline) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				broadcastFlag = false;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (chatTextView != null) {
							chatTextView.setVisibility(View.GONE);
						}
						if (cameraFrame != null) {
							cameraFrame.setVisibility(View.GONE);
						}
						if (backgroundView != null) {
							backgroundView.setVisibility(View.GONE);
						}
						if (cameraSurfaceView != null) {
							cameraSurfaceView.setVisibility(View.GONE);
						}

					}
				});

			}
		};
		new Thread(r).start();
	}

	/**
	 * A missing window counts as true.
	 */
	private boolean isWindowVisible(int handle) {
		Window window = getWindow(handle);
		return window == null ? true : window.visibility == 0;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		view.getId();
	}

	/**
	 * Reading when more than one row lies below: following stops and the last seen is marked once.
	 * Near the bottom the hint hides and following resumes; at the very bottom last seen is
	 * cleared. Example: 20 rows, first 10, 8 visible gives 18 < 19, so reading.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view.getId() == R.id.listview_chatting) {
			if (firstVisibleItem + visibleItemCount < totalItemCount - 1) {
				if (autoScroll) {
					ArrayList<String> items = chatMessages;
					if (chattingAdapter != null && items != null && chatMessages.size() > 0) {
						chattingAdapter.setLastSeen(chatMessages.size());
					}
				}
				autoScroll = false; // reading
			} else {
				if (!autoScroll && newMessageText != null) {
					newMessageText.setVisibility(View.GONE);

				}
				if (chattingAdapter != null && firstVisibleItem + visibleItemCount >= totalItemCount) {
					chattingAdapter.setLastSeen(-1);
				}
				autoScroll = true;
			}

		}

	}

	/**
	 * The framework gets no show, hide or close animation and no hidden notification.
	 */
	@Override
	public Animation getShowAnimation(int ID) {
		return null;
	}

	@Override
	public Animation getHideAnimation(int ID) {
		return null;
	}

	@Override
	public Notification getHiddenNotification(int ID) {
		return null;
	}

	@Override
	public Animation getCloseAnimation(int ID) {
		return null;
	}

	@Override
	protected void onVirtualDisplayStopped() {
	}

	/**
	 * Starts the parent listener, then shows the live button off, redraws without chat and shows a
	 * toast.
	 */
	@Override
	protected void startListenThread() {
		super.startListenThread();
		Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (controlPanel != null) {
					ImageView liveBtn = (ImageView) controlPanel.findViewById(R.id.image_live);
					if (liveBtn != null)
						liveBtn.setImageResource(R.drawable.control_panel_button_stream_off);
					redrawPanels(false);
				}
				final String hint = "server start!";
				AvtToast.makeText(getBaseContext(), hint, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Stops the listener, disables share and capture, then after 3 seconds restarts it and enables
	 * share again if the app is still in the foreground.
	 */
	@Override
	public void stopListenThread() {
		super.stopListenThread();

		final Handler handler = new Handler(Looper.getMainLooper());
		final View shareButton = controlPanel != null ? controlPanel.findViewById(R.id.button_fullscreen_share) : null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (shareButton != null) {
					shareButton.setEnabled(false);
				}
				Log.d("ServiceScreenStreamer", "stopShareScreen-------------");
				stopShareScreen();

				String hint = "disconnected, wait for reconnected!";
				AvtToast.makeText(getBaseContext(), hint, Toast.LENGTH_SHORT).show();
			}
		});
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (appForeground) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							startListenThread();
							if (shareButton != null) {
								shareButton.setEnabled(true);
							}
						}
					});
				}
			}
		};
		new Thread(r).start();
	}

	// Adds an empty overlay that forces the requested screen orientation, replacing any previous one.
	private void setOverlayOrientation(int screenOrientation) {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		View view = new FrameLayout(this);
		// Not focusable or touchable, so input passes through; O and later need
		// TYPE_APPLICATION_OVERLAY.
		WindowManager.LayoutParams layoutParams = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						PixelFormat.RGBA_8888)
				: new WindowManager.LayoutParams(
						WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 0, PixelFormat.RGBA_8888);
		layoutParams.screenOrientation = screenOrientation;
		if (screenOrientation != -1) {
			wm.addView(view, layoutParams);
			view.setVisibility(View.VISIBLE);
		}

		// The new overlay is added before the old one is removed.
		if (overlayView != null) {
			wm.removeView(overlayView);
			overlayView = null;
		}
		if (screenOrientation != -1) {
			overlayView = view;
		}
	}

	// Tracks the phone call state and, if enabled, stops the live stream when a call rings in
	private class PhoneCallListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Ignored until the panel has been created.
			if (!appForeground) {
				Log.w("ServiceScreenStreamer", "app is not open");
				return;
			}
			switch (state) {
			// Ringing while live with call protection on ends the stream, shows a toast, redraws
			// with chat and hides the panel.
			case TelephonyManager.CALL_STATE_RINGING:
				callState = 1002;
				if (isLiveRunning() && O111Settings.getInstance(getBaseContext()).isProtectInCall()) {
					handleStreamEnded();
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							AvtToast.makeText(ServiceScreenStreamer.this, getString(R.string.toast_phone_calling),
									Toast.LENGTH_SHORT).show();
							refreshWindow(813);
							redrawPanels(true);

							hideWindow(806);
						}
					});
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				callState = 1003;

				break;
			case TelephonyManager.CALL_STATE_IDLE:
				callState = 1001;

				break;
			}
		}
	}
}
