/*
 * Streams a USB video-class camera live. USBMonitor callbacks open a UVCCamera under `lock` and
 * start the texture-view preview. The stream button starts an encoder chain that feeds the preview
 * into a "video/avc" codec, publishes it to the URL from cdnManager.getRtmpUrl(), and records AAC
 * audio alongside. CdnFactory reports progress through onResult, which swaps overlay layouts,
 * starts the countdown and toggles buttons. While broadcasting, a worker thread polls the native
 * stream wrapper every second. Its readings drive the bitrate icon, the delayed network-tip
 * messages on ActivityHandler, and BandwidthControl, whose events retune frame rate and bitrate.
 * Most view changes go through runOnUiThread because they are triggered from worker, USB or CDN
 * callbacks.
 */
package com.sollalor.camerastreamer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollalor.audio.AudioRecorder;
import com.sollalor.encoder.AacEncoder;
import com.sollalor.audio2.VolumeMeter;
import com.sollalor.averstreamerapp.AIDLScreenStreamer;
import com.sollalor.averstreamerapp.IAVerStreamer;
import com.sollalor.averstreamerapp.O110Settings;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.callback.ConnectCallback;
import com.sollalor.filter.EffectRenderer;
import com.sollalor.jni.AVerStreamWraper;
import com.sollalor.network.NetworkUtils;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.ServiceScreenStreamer;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.screenstreamer.cdn.CdnFactory;
import com.sollalor.screenstreamer.cdn.FacebookLoginFragment;
import com.sollalor.screenstreamer.cdn.MultipleSignInActivity;
import com.sollalor.screenstreamer.ui.EditorTitleActivity;
import com.sollalor.screenstreamer.ui.FacebookPostDialog;
import com.sollalor.screenstreamer.ui.ShareHelper;
import com.sollalor.screenstreamer.widget.UvcCameraTextureView;
import com.sollalor.stream.publish.StreamParameters;
import com.sollalor.stream.publish.StreamPublisher;
import com.sollalor.util.SollaLorCodec;
import com.sollalor.util.AnalyticsHelper;
import com.sollalor.util.AvtDevice;
import com.sollalor.util.AvtToast;
import com.sollalor.util.BandwidthControl;
import com.sollalor.util.CircleBar;
import com.sollalor.util.CircleBarListener;
import com.sollalor.util.DummyTouchListener;
import com.sollalor.util.SingleEventHandler;
import com.sollalor.util.WizardHelper;
import com.sollalor.util.thread.AVerThread;
import com.facebook.AccessToken;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import org.freedesktop.gstreamer.GStreamer;

/**
 * A stream activity to handle USB connected camera input. It will use
 * {@link UvcCameraTextureView} for preview and encoding.
 */
public class UvcStreamActivity extends FragmentActivity implements View.OnClickListener,
        CdnResultCallback, CameraDialog.CameraDialogParent {

    private static final String TAG = "UvcStreamActivity";

    /**
     * Five frames that showCountdown hands to the CircleBar when CDN result 203 starts the
     * pre-live countdown.
     */
    private static final int[] countdownFrames = {
            R.drawable.countdown_1,
            R.drawable.countdown_2,
            R.drawable.countdown_3,
            R.drawable.countdown_4,
            R.drawable.countdown_5
    };

    private static final int[] countdownFinalFrame = {
            R.drawable.countdown_5,
    };

    /**
     * Nine level icons. updateVolumeIcon maps a 0..100 level onto index 0..8 with a ceiling, so
     * index 0 appears only at exactly 0 and index 8 from 88 up.
     */
    private static final int[] volumeIcons = new int[] {
            R.drawable.func1_volume_0,
            R.drawable.func1_volume_1,
            R.drawable.func1_volume_2,
            R.drawable.func1_volume_3,
            R.drawable.func1_volume_4,
            R.drawable.func1_volume_5,
            R.drawable.func1_volume_6,
            R.drawable.func1_volume_7,
            R.drawable.func1_volume_8,
    };

    /** for thread safe */
    private final Object lock = new Object();

    /**
     * Holds the polling thread created by startStreaming and, after stopBroadcast, the teardown
     * thread. Each of those methods stops whatever thread is still referenced before assigning a
     * new one.
     */
    private AVerThread streamThread;

    private RecyclerView filterList;

    /**
     * Created in startEncoder on the stream thread. applyVideoBitrate skips its work while this is
     * null, so bandwidth events arriving before or after a broadcast change nothing.
     */
    private SollaLorCodec mediaCodec;

    /**
     * Created in startEncoder and nulled in stopEncoder. Both codec events write into it, so it
     * must exist before the codec starts emitting.
     */
    private StreamPublisher rtmpStreamer;

    /**
     * Read once per start from cdnManager.getRtmpUrl(). startEncoder passes it to the publisher,
     * so it must be set before the stream thread runs.
     */
    private String streamUrl;

    /**
     * Sent/received ratio from the previous poll. It is reset to 0.0 on every start so the first
     * healthy sample posts message 2013 and hides any leftover network tip.
     */
    private double lastBitrateRatio;

    protected CdnFactory cdnManager;

    // USB camera
    private UvcCameraTextureView cameraPreview;
    /**
     * Guarded by `lock` together with uvcCamera in the USB callbacks and the lifecycle methods. It
     * is nulled in onDestroy.
     */
    private USBMonitor usbMonitor;
    /**
     * Replaced under `lock` whenever onConnect opens a new device; the previous instance is
     * destroyed first.
     */
    private UVCCamera uvcCamera;

    // video
    private AvtDevice avtDevice;

    // audio
    private AudioRecorder audioCapture;
    /**
     * Registered as a frame listener on every AudioRecorder this activity creates. Its
     * levelChanged event drives the volume icon. startAudioCaptureWithSettings also pushes the
     * mute flag and dB adjustment into it.
     */
    private final VolumeMeter audioSettings = new VolumeMeter();

    /**
     * Initialised in startStreaming after GStreamer.init. The stream thread reads RTMP status,
     * bitrates and buffer state from it once a second.
     */
    private final AVerStreamWraper streamWrapper = new AVerStreamWraper();

    /**
     * Receives buffer-free rate and average bitrate from each poll. Its frame-rate and bitrate
     * events, wired in bindEncoderEvents, call back into applyFrameRate and applyVideoBitrate.
     */
    private final BandwidthControl bandwidthControl = new BandwidthControl();

    // views
    private View streamButton;
    private View progressLayout;
    private TextView infoText;
    private CircleBar circleBar;
    private FrameLayout includeFrame;
    private View settingButton;
    private View changeCameraButton;
    private View shareButton;
    private TextView popTitleText;
    private View micSourceOption;
    private TextView broadcastTitleText;
    private TextView channelNameText;
    private View volumeControl;
    private View effectControl;
    private View disconnectTip;
    private ImageView volumeMuteButton; // in volume control
    private ImageView volumeMuteInBar; // in the action bar
    private ImageView volumeIndicator;
    private SeekBar volumeSeekBar;
    private TextView uploadText;
    private TextView cdnNameText;

    private TextView viewersText;

    private TextView likesText;

    private TextView dislikesText;

    private Thread liveInfoThread;
    /**
     * Caches the icon resource last shown so the view is only updated when the level crosses into
     * another icon.
     */
    private int currentVolumeIcon = volumeIcons[0];

    private InterstitialAd interstitialAd;

    private ActivityHandler uiHandler;

    /**
     * Runs the delayed network-tip messages that scheduleMessage posts. It holds the activity
     * through a WeakReference so a queued delayed message does not keep a finished activity
     * reachable; a cleared reference turns each message into a no-op.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<UvcStreamActivity> activityRef;

        ActivityHandler(UvcStreamActivity reference) {
            activityRef = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            // 2011 shows the network tip, 2012 stops the broadcast and hides the tip, and 2013
            // hides the tip. updateBitrateStatus schedules and cancels all three.
            switch (msg.what) {
                case 2011:
                    if (activityRef.get() != null) {
                        activityRef.get().setNetworkTipVisible(true);
                    }
                    break;
                case 2012:
                    if (activityRef.get() != null) {
                        activityRef.get().stopBroadcastAndHideTip();
                    }
                    break;
                case 2013:
                    if (activityRef.get() != null) {
                        activityRef.get().setNetworkTipVisible(false);
                    }
                    break;
                default: // fall out
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Passed to cdnManager.launchForSwitch in onCreate and again after the settings screen
     * returns. On connect it refreshes the title and channel texts and hides the progress overlay.
     */
    private final ConnectCallback cdnListener = new ConnectCallback() {
        @Override
        public void onConnected() {
            refreshStreamStatus(false);
            setProgressVisible(false);
        }

        @Override
        public void onConnectFailed() {
            // ignore
        }
    };

    /**
     * Fades in the personal-ending image before the stop. onBackPressed cancels it so
     * stopBroadcast is not called after the activity has finished.
     */
    private CountDownTimer personalEndingTimer;

    /**
     * Set before the visibility change is posted, so isVolumeControlShown reports the requested
     * state immediately. The effect and filter panels instead read the current view visibility.
     */
    private boolean volumeControlShown = false;

    /**
     * Index into the mic-source dialog's two items; getAudioSource maps 0 to EnumAudioSource.Mic
     * and anything else to Camcoder.
     */
    private int micSourceIndex = 0;

    /**
     * Builds the share text from the CDN name and the HTTP URL. Facebook targets are routed to the
     * Facebook flow when that feature is on.
     */
    private final ShareHelper.OnShareClickListener shareListener
            = new ShareHelper.OnShareClickListener() {
        @Override
        public void onShareClick(int position, ResolveInfo resolveInfo) {
            final int cdnPlatform = cdnManager.getSwitchState(79110);
            // The second format argument is an empty string, so the text contains only the
            // platform name and the shared URL travels separately as shareUrl.
            final String sharingStreamUrl = getString(R.string.watch_now2,
                    cdnManager.getCdnName(cdnPlatform), "");
            final String shareUrl = cdnManager.getHttpUrl();

            Intent intent = null;
            final String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
            // With the share-activity feature enabled, the message carries both the text and the
            // URL, e.g. "<watch text> <url>". Otherwise a package-targeted intent is built for the
            // chosen app.
            if (getResources().getBoolean(R.bool.feature_enable_share_activity)) {
                intent = ShareHelper.createShareIntentWithExtras(getBaseContext(),
                        sharingStreamUrl,
                        String.format("%s %s", sharingStreamUrl, shareUrl),
                        resolveInfo,
                        shareUrl);
            } else {
                intent = ShareHelper.createPackageShareIntent(getBaseContext(),
                        sharingStreamUrl,
                        shareUrl,
                        packageName,
                        shareUrl);
            }

            // special treatment for FACEBOOK
            if (getResources().getBoolean(R.bool.feature_enable_facebook)
                    && packageName.contains("facebook")) {
                shareToFacebook();
            } else {
                // Other targets start the prepared intent for result 5623; onActivityResult shows
                // a success toast for that code whatever result comes back.
                awaitingShareResult = true;
                startActivityForResult(intent, 5623);
            }
        }
    };

    protected boolean awaitingShareResult = false;

    /**
     * Accepts only one camera at a time. onAttach filters devices and asks permission, onConnect
     * opens the camera and starts preview, and onDisconnect stops preview and closes the camera.
     */
    private final USBMonitor.OnDeviceConnectListener usbConnectListener = new USBMonitor.OnDeviceConnectListener() {

        @Override
        public void onAttach(UsbDevice usbDevice) {
            // only accept MISC (0xEF) / subclass 0x02
            if (usbDevice.getDeviceClass() != 0xEF
                    || usbDevice.getDeviceSubclass() != 0x02) {
                return;
            }

            // vendor id / product id: 1519 / 0443
            if (usbDevice.getVendorId() == 0x1519
                    && usbDevice.getProductId() == 0x0443) {
                Log.w(TAG, "bypass the device... it is unlikely a ready device.");
                return;
            }

            // A second matching device is refused while a preview runs, because every other path
            // assumes a single uvcCamera.
            if (isCameraOpened()) {
                // only one device is supported
                Log.e(TAG, "already connected to another camera");
                return;
            }

            // Once permission is granted USBMonitor calls onConnect, which repeats the same class
            // and vendor filters.
            usbMonitor.requestPermission(usbDevice);
        }

        @Override
        public void onDettach(UsbDevice usbDevice) {
            try {
                // Only clears the cached product name that startCameraPreview stored, and only
                // when the detached device matches the open one by device id and vendor id. Any
                // exception, such as from a closed device, is logged and swallowed.
                if (uvcCamera != null && uvcCamera.getDevice() != null) {
                    StreamerApplication streamerApp = (StreamerApplication) getApplication();

                    final UsbDevice currentDevice = uvcCamera.getDevice();
                    if (usbDevice.getDeviceId() == currentDevice.getDeviceId()
                            && usbDevice.getVendorId() == currentDevice.getVendorId()) {
                        streamerApp.setCachedValue(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConnect(UsbDevice usbDevice,
                              USBMonitor.UsbControlBlock ctrlBlock,
                              boolean createNew) {

            // only accept MISC (0xEF) / subclass 0x02
            if (usbDevice.getDeviceClass() != 0xEF || usbDevice.getDeviceSubclass() != 0x02) {
                return;
            }

            // vendor id / product id: 1519 / 0443
            if (usbDevice.getVendorId() == 0x1519
                    && usbDevice.getProductId() == 0x0443) {
                Log.w(TAG, "bypass the device... it is unlikely a ready device.");
                return;
            }

            // With createNew the camera is opened on a fresh UVCCamera. This also replaces the
            // unopened placeholder created in onCreate, which is destroyed here.
            if (createNew) {
                final UVCCamera camera = new UVCCamera();
                camera.open(ctrlBlock);
                synchronized (lock) {
                    // The old instance is destroyed before the field is overwritten, so at most
                    // one camera holds the device.
                    if (uvcCamera != null && uvcCamera != camera) {
                        uvcCamera.destroy();
                    }
                    uvcCamera = camera;

                    // Preview needs the texture view from initViews; if it is missing the camera
                    // stays opened without preview until another connect.
                    if (cameraPreview != null) {
                        startCameraPreview();
                    } else {
                        Log.w(TAG, "surface not ready");
                    }
                }
            } else {
                // When the control block is reused the existing uvcCamera is already open, so only
                // preview is restarted.
                Log.v(TAG, "opened: try to start preview directly");
                if (cameraPreview != null) {
                    startCameraPreview();
                } else {
                    Log.w(TAG, "surface not ready");
                }
            }
        }

        @Override
        public void onDisconnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock ctrlBlock) {
            // Preview is stopped before the camera is closed so the texture view no longer draws
            // from a closed device; stopCameraPreview also disables the stream button.
            stopCameraPreview();

            synchronized (lock) {
                if (uvcCamera != null) {
                    uvcCamera.close();
                }
            }
        }

        @Override
        public void onCancel(UsbDevice usbDevice) {
            // ignored
        }
    };

    /**
     * Set by startCameraPreview and cleared by stopCameraPreview. It gates toggleStreaming, blocks
     * extra devices in onAttach, and decides whether onStreamConnected enables the stream button.
     */
    private boolean cameraOpened = false;

    /**
     * Fires when the CircleBar countdown ends. It marks the stream live and sets
     * broadcastStartTime, which both the elapsed-time label and the analytics duration measure
     * from.
     */
    private final CircleBarListener countdownListener = new CircleBarListener() {
        @Override
        public void onCountDownFinish() {
            showCountdown(false);
            setStreamButtonEnabled(true);

            streamingLive = true;
            broadcastStartTime = System.currentTimeMillis();
            updateElapsedTime();
        }
    };

    /**
     * True from the stream-button press until the connection is lost. onStreamReadyToBroadcast
     * reads it to decide whether to show the interstitial ad.
     */
    private boolean broadcastStarting = false;

    /**
     * Set before the stream thread starts and cleared first in stopBroadcast. The stream loop and
     * the live-info loop both exit when it turns false.
     */
    private boolean broadcasting = false;

    /** True between onStart and onStop; read by the teardown thread. */
    private volatile boolean activityStarted = false;

    /**
     * True only between the end of the countdown and the stop, or the start of the personal
     * ending. updateElapsedTime shows an empty label otherwise.
     */
    private boolean streamingLive = false;

    /**
     * Wall-clock millis at countdown end. stopEncoder and stopBroadcast compute the broadcast
     * length from it.
     */
    private long broadcastStartTime;

    /**
     * Shared between the UI thread and the title-fetch thread in loadCdnTitle, which writes it
     * before posting the view update.
     */
    private String cdnTitle;

    /**
     * Last counters shown; the live-info thread compares new values against these and only updates
     * views on change.
     */
    private int viewerCount = 0;

    private int likeCount = 0;

    private int dislikeCount = 0;

    private AnalyticsHelper analytics;

    /**
     * Sets up CDN, USB monitor, views, ad and event bindings. In HDR mode it hands off to the
     * full-screen service and returns before any of that runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StreamerApplication app = (StreamerApplication) getApplication();

        // With app mode 79111 and HDR on, the service takes over. launchFullScreenStreamer
        // finishes this activity once the service window is shown.
        if (app.getAppMode() == 79111 && app.isHdrEnabled()) {
            launchFullScreenStreamer();
            return;
        }

        // Keeps the display awake for the whole streaming session, not just while the camera runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_bu110_main);

        avtDevice = AvtDevice.init(this);

        analytics = new AnalyticsHelper(this, getString(R.string.ga_screen_uvc_main));
        analytics.setup();

        // launchForSwitch reports through cdnListener and through onResult, since this activity is
        // the CdnResultCallback.
        cdnManager = new CdnFactory(getBaseContext(), this);
        cdnManager.launchForSwitch(79110, cdnListener);

        usbMonitor = new USBMonitor(this, usbConnectListener);
        // Placeholder that is never opened. onConnect destroys it when a real device connects, and
        // startCameraPreview queries it only after that.
        uvcCamera = new UVCCamera();

        uiHandler = new ActivityHandler(this);

        initViews();
        initInterstitialAd();

        // Both bindings clean their events before setting, so re-running onCreate never stacks
        // handlers.
        bindAudioVolumeEvents();
        bindEncoderEvents();
    }

    /**
     * Registers for USB events and starts plain capture so the volume meter runs while no
     * broadcast is on.
     */
    @Override
    protected void onStart() {
        super.onStart();

        synchronized (lock) {
            if (usbMonitor != null) {
                usbMonitor.register();
            }
        }

        // Set before capture starts so a teardown thread running at the same time sees the
        // activity as started.
        activityStarted = true;
        startAudioCapture();

        // Analytics
        if (analytics != null) {
            analytics.changeAppMode(6685110);
        }
    }

    /**
     * activityStarted is cleared first so the teardown thread started by stopBroadcast below does
     * not restart capture after the activity has stopped.
     */
    @Override
    protected void onStop() {
        // disable everything as soon as possible
        activityStarted = false;
        setStreamButtonEnabled(false);

        stopAudioCapture();

        synchronized (lock) {
            // Broadcast teardown happens under `lock` before the preview stops, so the encoder is
            // still attached to a running preview when it is torn down.
            if (isBroadcasting()) {
                Log.v(TAG, "onStop: we should stop broadcasting");
                stopBroadcast();
            }

            stopCameraPreview();
            if (usbMonitor != null) {
                usbMonitor.unregister();
            }
        }

        super.onStop();
    }

    /**
     * Destroys the camera and monitor under `lock`, then drops queued tip messages so a delayed
     * 2012 cannot call stopBroadcast after destruction.
     */
    @Override
    protected void onDestroy() {
        synchronized (lock) {
            if (uvcCamera != null) {
                uvcCamera.destroy();
                uvcCamera = null;
            }

            if (usbMonitor != null) {
                usbMonitor.destroy();
                usbMonitor = null;
            }
        }

        if (analytics != null) {
            analytics.dispose();
        }

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();

        // The CDN connection is closed last, after the framework teardown.
        if (cdnManager != null) {
            cdnManager.disconnect();
        }
    }

    /**
     * Looks up and wires every view. Views missing from the layout are tolerated except the filter
     * RecyclerView, which initFilterList dereferences.
     */
    private void initViews() {
        final O110Settings settings = O110Settings.getInstance(this);

        channelNameText = (TextView) findViewById(R.id.O110_channel_name);
        broadcastTitleText = (TextView) findViewById(R.id.O110_channel_broadcast_title);
        uploadText = (TextView) findViewById(R.id.control_panel_upload_text);
        cdnNameText = (TextView) findViewById(R.id.text_cdnName);

        // Hidden until showCountdown; the countdown listener is registered now so the end of any
        // later countdown is delivered.
        circleBar = (CircleBar) findViewById(R.id.layout_circlebar);
        if (circleBar != null) {
            circleBar.setVisibility(View.INVISIBLE);
            circleBar.registerCircleBarStateCallback(countdownListener);
        }

        streamButton = findViewById(R.id.button_stream);
        if (streamButton != null) {
            streamButton.setOnClickListener(this);
        }

        // Container whose content is swapped between the description and per-platform overlays by
        // the CDN result handlers.
        includeFrame = (FrameLayout) findViewById(R.id.frame_o110_include);

        View control = findViewById(R.id.button_O110_upperright);
        if (control != null) {
            control.setOnClickListener(this);
        }

        popTitleText = (TextView) findViewById(R.id.textview_pop_title);
        if (popTitleText != null) {
            popTitleText.setOnClickListener(this);
        }

        micSourceOption = findViewById(R.id.extended_option_mic_source);
        if (micSourceOption != null) {
            micSourceOption.setOnClickListener(this);
        }

        volumeControl = findViewById(R.id.volume_control);
        setVolumeControlVisible(false);

        // Volume control items

        volumeIndicator = (ImageView) findViewById(R.id.volume_indicator);

        volumeMuteButton = (ImageView) findViewById(R.id.volume_mute);
        if (volumeMuteButton != null) {
            volumeMuteButton.setOnClickListener(this);
        }

        volumeMuteInBar = (ImageView) findViewById(R.id.volume_mute_in_bar);
        if (volumeMuteInBar != null) {
            volumeMuteInBar.setOnClickListener(this);
        }

        // Applies the stored mute state to icons, seek bar and indicator before the seek bar
        // exists; setMicMuted posts the update, so it runs after volumeSeekBar is assigned.
        setMicMuted(settings.getMicrophoneMute());

        volumeSeekBar = (SeekBar) findViewById(R.id.seekBarVolume);
        if (volumeSeekBar != null) {
            // progress 0..80 maps to an adjustment of -40..+40
            volumeSeekBar.setMax(80);
            // A stored adjustment of -15 dB becomes progress 25.
            volumeSeekBar.setProgress(settings.getVolumeAdjustment() + 40);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Each change is saved at once, e.g. progress 55 saves +15. It reaches the
                    // audio path only when startAudioCaptureWithSettings next reads it.
                    int deltaInDb = progress - 40;
                    settings.setVolumeAdjustment(deltaInDb);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // ignore
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // ignore
                }
            });
        }

        // Both flash toggles are disabled because a UVC camera exposes no flash here; the effect
        // feature only decides which toggle is visible.
        View flashToggle = findViewById(R.id.flash_toggle);
        if (flashToggle != null) {
            flashToggle.setEnabled(false);
        }

        View flashToggle2 = findViewById(R.id.flash_toggle_2);
        if (flashToggle2 != null) {
            flashToggle2.setEnabled(false);
        }

        changeCameraButton = findViewById(R.id.button_change_camera);
        if (changeCameraButton != null) {
            changeCameraButton.setOnClickListener(this);
        }

        settingButton = findViewById(R.id.button_setting);
        if (settingButton != null) {
            settingButton.setOnClickListener(this);
        }

        shareButton = findViewById(R.id.button_share);
        if (shareButton != null) {
            shareButton.setOnClickListener(this);
            shareButton.setEnabled(false);
        }

        effectControl = findViewById(R.id.layout_effect_control);
        setEffectControlVisible(false);

        View effectToggleButton = findViewById(R.id.effect_toggle);

        if (getResources().getBoolean(R.bool.feature_enable_o110_effect)) {
            if (effectToggleButton != null) {
                effectToggleButton.setVisibility(View.VISIBLE);
                effectToggleButton.setOnClickListener(this);
            }

            if (flashToggle != null) {
                flashToggle.setVisibility(View.GONE);
            }

        } else {
            if (effectToggleButton != null) {
                effectToggleButton.setVisibility(View.GONE);
            }

            if (flashToggle != null) {
                flashToggle.setVisibility(View.VISIBLE);
            }
        }

        initFilterList();

        View filterToggle = findViewById(R.id.filter_toggle);
        if (filterToggle != null) {
            // Without the effect feature the filter toggle is left untouched and gets no click
            // listener.
            if (getResources().getBoolean(R.bool.feature_enable_o110_effect)) {
                filterToggle.setEnabled(true);
                filterToggle.setOnClickListener(this);
            }
        }

        // Starts with the tip hidden and binds the reconnect button that setNetworkTipVisible
        // finds in the layout.
        setNetworkTipVisible(false);

        progressLayout = findViewById(R.id.layout_progress);
        if (progressLayout != null) {
            progressLayout.setOnTouchListener(new DummyTouchListener());
        }
        // Uses an id from the com.facebook.core resources. setProgressMessage tolerates the lookup
        // returning null.
        infoText = (TextView) findViewById(com.facebook.core.R.id.info);

        // May be null if the layout lacks it; the USB callbacks check it before starting preview.
        cameraPreview = (UvcCameraTextureView) findViewById(R.id.uvc_camera_preview);
        disconnectTip = findViewById(R.id.uvc_camera_disconnect_tip);
    }

    /**
     * Close the first open panel: effect control, filter list, then volume control.
     * @return true if a panel was closed.
     */
    private boolean closePanels() {
        // Order matters: the filter toggle opens the filter list and the effect control together,
        // so the effect panel closes on the first back press and the filter list on the next.
        if (isEffectControlShown()) {
            setEffectControlVisible(false);
            return true;
        }

        if (isFilterListShown()) {
            setFilterListVisible(false);
            return true;
        }

        if (isVolumeControlShown()) {
            setVolumeControlVisible(false);
            return true;
        }

        return false;
    }

    /**
     * Back first closes panels one at a time; only with none open does it leave for the
     * agree-and-continue screen.
     */
    @Override
    public void onBackPressed() {
        // try closing panels

        if (closePanels()) {
            return;
        }

        Intent intent = WizardHelper.getAgreeAndContinueIntent(this, null);
        startActivity(intent);
        finish();

        // Cancelling after finish() still prevents the personal-ending timer from calling
        // stopBroadcast once the activity is gone.
        if (personalEndingTimer != null) {
            personalEndingTimer.cancel();
        }
    }

    /**
     * Routes CDN progress codes: 200 enables streaming controls, 202 shows reconnecting, 203
     * starts the countdown overlay, 205 restores the idle overlay, and 502 or 511 end the
     * broadcast. Other codes are ignored and 401 is only logged.
     */
    @Override
    public void onResult(int resultCode, String message) {
        switch (resultCode) {
            case 200:
                onStreamConnected();
                break;
            case 202:
                onStreamReconnecting();
                break;
            case 203:
                showChannelOverlay();
                break;
            case 205:
                onStreamReadyToBroadcast();
                break;
            case 401:
                Log.e(TAG, "SIGN_IN_REQUIRED");
                break;
            case 502:
            case 511:
                onStreamConnectionLost();
                break;
            default:
                // ignore
        }
    }

    /**
     * Clears the starting flag and both pending tip messages before stopping, so no queued 2012
     * runs a second stop that would only log "already stopped".
     */
    private void onStreamConnectionLost() {
        broadcastStarting = false;

        cancelMessage(2012);
        cancelMessage(2011);

        stopBroadcast();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (popTitleText != null) {
                    popTitleText.setEnabled(true);
                }

                if (changeCameraButton != null) {
                    changeCameraButton.setEnabled(true);
                }

                AvtToast.makeText0(getBaseContext(), R.string.toast_end, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hides or shows the overlay with no info text; a null message hides infoText.
     */
    private void setProgressVisible(boolean visible) {
        setProgressMessage(visible, null);
    }

    /**
     * Posts to the UI thread because it is called from the CDN and stream callbacks. An empty
     * message hides infoText with INVISIBLE, keeping its layout space.
     */
    private void setProgressMessage(final boolean visible, final String message) {
        final int visibility = visible ? View.VISIBLE : View.GONE;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressLayout != null) {
                    progressLayout.setVisibility(visibility);
                }

                if (infoText != null) {
                    if (message != null && !message.isEmpty()) {
                        infoText.setText(message);
                        infoText.setVisibility(View.VISIBLE);
                    } else {
                        infoText.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    private void setStreamButtonBackground(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A resource id of 0 or less is ignored, leaving the current background.
                if (streamButton != null && resId > 0) {
                    streamButton.setBackgroundResource(resId);
                }
            }
        });
    }

    /**
     * Posted because the USB callbacks, the stream thread and the CDN callbacks all call it.
     */
    private void setStreamButtonEnabled(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (streamButton != null) {
                    streamButton.setEnabled(enabled);
                }
            }
        });
    }

    private boolean isVolumeControlShown() {
        return volumeControlShown;
    }

    /**
     * The flag changes synchronously and only the view update is posted, so a toggle followed by a
     * check sees the new state.
     */
    private void setVolumeControlVisible(final boolean visible) {
        volumeControlShown = visible;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (volumeControl != null) {
                    volumeControl.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    private void setEffectControlVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (effectControl != null) {
                    effectControl.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Reads view visibility directly, so a change still queued by setEffectControlVisible is not
     * yet reflected.
     */
    private boolean isEffectControlShown() {
        return effectControl != null && effectControl.getVisibility() == View.VISIBLE;
    }

    private void setFilterListVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (filterList != null) {
                    filterList.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    private boolean isFilterListShown() {
        return filterList != null && filterList.getVisibility() == View.VISIBLE;
    }

    /**
     * Called once a second from the stream thread with kbps values. It picks the upload icon from
     * the sent/received ratio and schedules or cancels the network-tip messages.
     */
    private void updateBitrateStatus(int resultCode, final double recvBitrate, final double sentBitrate) {
        // For example, sent 480 and received 800 give 0.6, which is "unstable"; 400 of 800 gives
        // 0.5, "danger". Below 0.6 is danger, below 0.8 unstable, otherwise good.
        double bitrateRatio = sentBitrate/recvBitrate;
        int targetResId = R.drawable.func1_icon_status_danger;
        int statusResId;

        if (bitrateRatio < 0.6) {
            Log.w(TAG, "critical: " + bitrateRatio);

            statusResId = R.drawable.func1_icon_status_danger;
        } else if (bitrateRatio < 0.8) {
            statusResId = R.drawable.func1_icon_status_unstable;
        } else {
            statusResId = R.drawable.func1_icon_status_good;
        }

        // With nothing received the disconnect timer is cancelled and lastBitrateRatio keeps its
        // old value. The icon then stays at the danger default.
        if (recvBitrate > 0.0) {
            if (sentBitrate > 1.0) {
                cancelMessage(2012);
                targetResId = statusResId;
            } else if (sentBitrate <= 1.0) {
                // Disconnection
                scheduleMessage(2012, getResources().getInteger(
                        R.integer.default_network_disconnect_timeout));
            } else {
                targetResId = statusResId;
            }

            // Unstable
            if (bitrateRatio < 0.6) {
                // show the tip later only if it lasts for a while

                scheduleMessage(2011,
                        getResources().getInteger(R.integer.default_network_unstable_timeout));
            } else {
                // The tip is hidden only if an unstable message was still pending, i.e. the drop
                // ended before the timeout showed it.
                if (cancelMessage(2011)) {
                    setNetworkTipVisible(false);
                }

                // if we change from not good to good, ...
                if (lastBitrateRatio < 0.6) {
                    // Posted immediately so a tip shown during the bad period is hidden once the
                    // ratio recovers to 0.6 or more.
                    scheduleMessage(2013, 0);
                }
            }

            // Updated only when something was received, so the recovery check compares against the
            // last real measurement.
            lastBitrateRatio = bitrateRatio;
        } else {
            cancelMessage(2012);
        }

        final int resId = targetResId;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (uploadText != null) {
                    Drawable icon = ContextCompat.getDrawable(getBaseContext(), resId);
                    if (icon != null) {
                        icon.setBounds(0, 0, icon.getMinimumWidth(),
                                icon.getMinimumHeight());
                        uploadText.setCompoundDrawables(icon, null, null, null);
                    }
                    // The label always shows the sent rate, even when the icon stays at the danger
                    // default.
                    uploadText.setText(getString(R.string.upload_bitrate_k, sentBitrate));
                }
            }
        });
    }

    /** Picks the indicator icon for a volume level of 0..100. */
    private void updateVolumeIcon(int volume) {
        // volume 50 gives 50/100*8 = 4.0, so index 4. Volume 1 gives 0.08, which rounds up to
        // index 1. The index is only valid for 0..100.
        int index = (int) Math.ceil(volume / 100.0 * (volumeIcons.length - 1));

        // Comparing resource ids skips the UI post when consecutive levels map to the same icon.
        if (currentVolumeIcon != volumeIcons[index]) {
            currentVolumeIcon = volumeIcons[index];

            if (volumeIndicator != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        volumeIndicator.setImageResource(currentVolumeIcon);
                    }
                });
            }
        }
    }

    /**
     * Locks the stream button and settings while the CDN reconnects and shows the upload rate so
     * the user sees the link state.
     */
    private void onStreamReconnecting() {
        setStreamButtonBackground(R.drawable.func1_btn_stop);
        setStreamButtonEnabled(false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (settingButton != null) {
                    settingButton.setEnabled(false);
                }

                if (uploadText != null) {
                    uploadText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The stream button is enabled only if a camera preview is running; otherwise it waits for
     * startCameraPreview to enable it.
     */
    private void onStreamConnected() {
        setStreamButtonBackground(R.drawable.func1_btn_stream);
        setStreamButtonEnabled(cameraOpened);
        setProgressVisible(false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (settingButton != null) {
                    settingButton.setEnabled(true);
                }
                if (shareButton != null) {
                    shareButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Restores the idle overlay after a broadcast ends. The stream button shows the stop image but
     * stays disabled for 3 s, then is re-enabled.
     */
    private void onStreamReadyToBroadcast() {
        setStreamButtonBackground(R.drawable.func1_btn_stop);
        setStreamButtonEnabled(false);
        cancelMessage(2011);
        cancelMessage(2012);
        setNetworkTipVisible(false);

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final UvcStreamActivity activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (settingButton != null) {
                    settingButton.setEnabled(true);
                }

                if (uploadText != null) {
                    uploadText.setVisibility(View.GONE);
                }

                if (includeFrame != null) {
                    // Re-inflating replaces the title and channel views, so the fields are
                    // re-pointed at the new children before refreshStreamStatus writes to them.
                    includeFrame.removeAllViews();
                    View instructionView = inflater.inflate(R.layout.window_o110_inside_description,
                            includeFrame);

                    if (instructionView != null) {
                        channelNameText = (TextView) instructionView.findViewById(R.id.O110_channel_name);
                        broadcastTitleText = (TextView) instructionView.findViewById(R.id.O110_channel_broadcast_title);

                        View control = instructionView.findViewById(R.id.button_O110_upperright);
                        if (control != null) {
                            control.setOnClickListener(activity);
                        }
                    }

                    refreshStreamStatus(false);
                }

                // The starting flag is still set only if the connection was not lost, so the
                // interstitial ad is offered after a broadcast that reached this point normally.
                if (broadcastStarting) {
                    onConnectFailed();
                }
            }
        });

        // Posted to the main looper so the button becomes usable again 3000 ms after the stop,
        // whatever thread called this.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                setStreamButtonEnabled(true);
            }
        }, 3000);
    }

    /**
     * Shows the countdown and swaps in the platform's live overlay. It re-points the title and
     * counter views, then starts live-info polling.
     */
    private void showChannelOverlay() {
        showCountdown(true);
        setProgressVisible(false);

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final UvcStreamActivity activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (includeFrame != null) {
                    includeFrame.removeAllViews();
                    View instructionView = null;
                    final int cdnPlatform = cdnManager.getSwitchState(79110);

                    // Platforms 0, 1, 2, 3, 5 and 99 have layouts; any other value leaves the
                    // frame empty and the counter views keep their old references.
                    switch (cdnPlatform) {
                        case 0:
                            instructionView = inflater.inflate(R.layout.user_twitch_o110, includeFrame);
                            break;
                        case 1:
                            instructionView = inflater.inflate(R.layout.user_youtube_o110, includeFrame);
                            break;
                        case 2:
                            instructionView = inflater.inflate(R.layout.user_livehouse_o110, includeFrame);
                            break;
                        case 3:
                            instructionView = inflater.inflate(R.layout.user_ustream_o110, includeFrame);
                            break;
                        case 5:
                            instructionView = inflater.inflate(R.layout.user_facebook_o110, includeFrame);
                            break;
                        case 99:
                            instructionView = inflater.inflate(R.layout.user_custom_o110, includeFrame);
                            break;
                        default:
                            // do nothing
                            break;
                    }

                    if (instructionView != null) {
                        // The counter fields are assigned only here, so updateLiveCounters writes
                        // nothing until a platform overlay has been shown.
                        broadcastTitleText = (TextView) instructionView.findViewById(R.id.text_fullscreen_description);

                        viewersText = (TextView) instructionView.findViewById(R.id.textView1);
                        likesText = (TextView) instructionView.findViewById(R.id.textView2);
                        dislikesText = (TextView) instructionView.findViewById(R.id.textView3);

                        View control = instructionView.findViewById(R.id.button_O110_upperright);
                        if (control != null) {
                            control.setOnClickListener(activity);
                        }
                    }

                    refreshStreamStatus(false);
                }

                // Polling starts outside the includeFrame check, so it runs even if the frame is
                // missing.
                startLiveInfoPolling();

                if (settingButton != null) {
                    settingButton.setEnabled(false);
                }
            }
        });
    }

    /** Removes pending messages of the given code; returns true if any were pending. */
    private boolean cancelMessage(int msgCode) {
        Handler handler = uiHandler;
        boolean canceled = false;

        if (handler.hasMessages(msgCode)) {
            handler.removeMessages(msgCode);
            canceled = true;
        }

        return canceled;
    }

    /**
     * Adds the message only if none with that code is pending, so repeated calls do not push the
     * deadline back. With a timeout of T, the tip appears T after the first bad sample unless a
     * good sample cancels it first.
     */
    private void scheduleMessage(int msgCode, long timeGap) {
        Handler handler = uiHandler;

        if (!handler.hasMessages(msgCode)) {
            if (timeGap > 0) {
                handler.sendEmptyMessageDelayed(msgCode, timeGap);
            } else {
                handler.sendEmptyMessage(msgCode);
            }
        }
    }

    /**
     * Looks views up on every call because the tip lives in the activity layout, not in the
     * swapped overlay. A transparent background is set when hiding.
     */
    private void setNetworkTipVisible(boolean visible) {
        final int visibility = visible? View.VISIBLE : View.GONE;
        final int background = visible ? R.color.background_black_80 : android.R.color.transparent;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View networkTip = findViewById(R.id.live_network_tip);
                if (networkTip != null) {
                    networkTip.setVisibility(visibility);
                }

                View backgroundSolid = findViewById(R.id.live_network_tip_container);
                if (backgroundSolid != null) {
                    backgroundSolid.setBackgroundResource(background);
                    backgroundSolid.setVisibility(visibility);
                }

                // The no-connect button is bound on every show or hide; onClick has no case for
                // it, so a tap does nothing.
                View button = findViewById(R.id.image_O110_noconnect_buttom);
                if (button != null) {
                    button.setOnClickListener(UvcStreamActivity.this);
                }
            }
        });
    }

    /**
     * Target of message 2012: stops the stream once the sent rate has stayed at 1 kbps or less for
     * the disconnect timeout.
     */
    private void stopBroadcastAndHideTip() {
        stopBroadcast();
        setNetworkTipVisible(false);
    }

    @Override
    public void onClick(View v) {
        // Read for every click because the upper-right case hides the title option for platforms 5
        // and 99.
        final int cdnPlatform = cdnManager.getSwitchState(79110);

        switch (v.getId()) {
            case R.id.button_stream:
                toggleStreaming();
                break;
            case R.id.button_change_camera:
                showCameraChooser();
                break;
            case R.id.button_O110_upperright:
                if (popTitleText != null) {
                    boolean hideTitle = cdnPlatform == 5 || cdnPlatform == 99;
                    popTitleText.setVisibility(hideTitle ? View.GONE : View.VISIBLE);
                }
                if (findViewById(R.id.extended_option) != null)
                {
                    final View view = findViewById(R.id.extended_option);
                    view.setVisibility(View.VISIBLE);
                    // The options overlay closes on any touch and consumes it, so a touch meant
                    // for a control underneath is swallowed.
                    view.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            view.setVisibility(View.GONE);
                            return true;
                        }
                    });
                }
                break;
            case R.id.textview_pop_title:
                if (findViewById(R.id.extended_option) != null)
                {
                    findViewById(R.id.extended_option).setVisibility(View.GONE);
                }
                openTitleEditor();

                // Analytics
                if (analytics != null) {
                    analytics.sendO110ClickAction(R.string.ga_label_stream_control_edit_title);
                }
                break;
            case R.id.button_setting:
                // Analytics
                if (analytics != null) {
                    analytics.sendO110ClickAction(R.string.ga_label_stream_control_settings);
                }
                openSettings();
                break;
            case R.id.button_share:
                // Analytics
                if (analytics != null) {
                    analytics.sendO110ClickAction(R.string.ga_label_stream_control_share);
                }
                showShareDialog();
                break;
            case R.id.effect_toggle:
                setEffectControlVisible(!isEffectControlShown());
                break;

            case R.id.extended_option_mic_source:
                showMicSourceDialog();
                if (findViewById(R.id.extended_option) != null) {
                    findViewById(R.id.extended_option).setVisibility(View.GONE);
                }
                break;
            case R.id.filter_toggle:
                // The filter toggle flips both panels together, so they open and close as a pair.
                setFilterListVisible(!isFilterListShown());
                setEffectControlVisible(!isEffectControlShown());
                break;
            case R.id.volume_mute:
                // The mic button in the panel toggles the volume panel, while the bar button below
                // toggles the actual mute.
                setVolumeControlVisible(!isVolumeControlShown());

                // Analytics
                if (analytics != null) {
                    analytics.sendO110ClickAction(R.string.ga_label_stream_control_mic);
                }
                break;
            case R.id.volume_mute_in_bar:
                O110Settings settings = O110Settings.getInstance(this);
                // Flips the stored mute flag; setMicMuted persists it and refreshes every
                // mute-related view.
                setMicMuted(!settings.getMicrophoneMute());
                break;
            default:
                break;
        }
    }

    /**
     * Lists the camera choices with the UVC entry pre-checked and labelled with the current
     * device. Picking another entry restarts the main activity with that camera mode.
     */
    @SuppressLint("InflateParams")
    private void showCameraChooser() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,
                R.style.AppTheme_Dialog_Alert)
                .setTitle(getString(R.string.O110_choose_title))
                .setNegativeButton(getString(R.string.gamelist_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View inflated = inflater.inflate(R.layout.dialog_choose_camera, null);
        dialogBuilder.setView(inflated);

        RadioButton currentCamera = (RadioButton) inflated.findViewById(R.id.radio_3);
        if (currentCamera != null) {
            currentCamera.setChecked(true);
        }

        TextView model = (TextView) inflated.findViewById(R.id.text_model3);
        if (model != null && uvcCamera != null && uvcCamera.getDevice() != null) {
            // UsbDevice.getProductName exists only from API 21, so older devices fall back to the
            // library's device name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                model.setText(uvcCamera.getDevice().getProductName());
            } else {
                model.setText(uvcCamera.getDeviceName());
            }
        }

        final Dialog dialog = dialogBuilder.create();

        View choice1 = inflated.findViewById(R.id.model1);
        if (choice1 != null) {
            choice1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The dialog is dismissed before the restart so it is not leaked by the
                    // finishing activity.
                    restartWithCamera(4001);
                }
            });
        }

        View choice2 = inflated.findViewById(R.id.model2);
        if (choice2 != null) {
            choice2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    restartWithCamera(4002);
                }
            });
        }

        dialog.show();
    }

    /**
     * Builds a horizontal strip from the filterPic and filterName arrays; item i pairs picture i
     * with name i.
     */
    private void initFilterList() {
        filterList = (RecyclerView) findViewById(R.id.filter_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        filterList.setLayoutManager(layoutManager);

        TypedArray ta = getResources().obtainTypedArray(R.array.filterPic);
        int[] mPics = new int[ta.length()];

        for (int i = 0; i < ta.length(); i++) {
            // A missing entry yields -1, which the adapter would later pass to setImageResource.
            mPics[i] = ta.getResourceId(i, -1);
        }

        String[] nameArray = getResources().getStringArray(R.array.filterName);
        FilterAdapter filterAdapter = new FilterAdapter(mPics, nameArray);
        filterList.setAdapter(filterAdapter);

        // Recycled only after every id has been copied into the int array, because a recycled
        // TypedArray must not be read.
        ta.recycle();
    }

    /**
     * Picking an item restarts plain capture with the new source at once. micSourceOption is
     * disabled while broadcasting, so this runs only between broadcasts.
     */
    private void showMicSourceDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.AppTheme_Dialog_Alert)
                .setTitle("UVC Camera MIC")
                .setNegativeButton(android.R.string.cancel, null);

        final String[] items = new String[] {
                "UVC MIC", "MIC",
        };

        builder.setSingleChoiceItems(items, micSourceIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Capture must stop before the index changes so the old recorder is
                        // released with its original source.
                        stopAudioCapture();
                        micSourceIndex = which;
                        startAudioCapture();
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    private int getAudioSource() {
        int source = micSourceIndex == 0 ? IAVerStreamer.EnumAudioSource.Mic.toValue()
                : IAVerStreamer.EnumAudioSource.Camcoder.toValue();

        return source;
    }

    /**
     * Persists the mute flag and refreshes both icons, the seek bar and the level indicator. The
     * seek bar is re-synced from the stored adjustment using the same +40 offset.
     */
    private void setMicMuted(boolean mute) {
        O110Settings settings = O110Settings.getInstance(this);
        settings.setMicrophoneMute(mute);

        final int progress = settings.getVolumeAdjustment() + 40;
        final boolean muted = mute;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (volumeMuteInBar != null) {
                    volumeMuteInBar.setImageResource(muted ?
                            R.drawable.func1_btn_volume_off : R.drawable.func1_btn_volume_on);
                }

                if (volumeMuteButton != null) {
                    volumeMuteButton.setImageResource(muted ?
                            R.drawable.func1_btn_mic_off : R.drawable.func1_btn_mic_on);
                }

                if (volumeSeekBar != null) {
                    // While muted the slider is disabled so the stored dB adjustment cannot
                    // change.
                    volumeSeekBar.setEnabled(!muted);
                    volumeSeekBar.setProgress(progress);
                }

                if (volumeIndicator != null) {
                    volumeIndicator.setVisibility(muted ? View.INVISIBLE : View.VISIBLE);
                }
            }
        });
    }

    /**
     * Relaunches the main activity with the chosen camera mode in the "camera" extra.
     * overridePendingTransition(0, 0) is called around each step to suppress the transition
     * animations.
     */
    private void restartWithCamera(int modeId) {
        Intent intent = WizardHelper.getO110MainActivityIntent(this, null);
        overridePendingTransition(0, 0);

        intent.putExtra("camera", modeId);
        startActivity(intent);
        overridePendingTransition(0, 0);

        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Opens the title editor with the cached title for the current platform; the result comes back
     * as request 1011.
     */
    private void openTitleEditor() {
        final int cdnPlatform = cdnManager.getSwitchState(79110);
        final O110Settings settings = O110Settings.getInstance(this);

        Intent intent = new Intent(this, EditorTitleActivity.class);

        String title = settings.getCachedCdnTitle(cdnPlatform);
        intent.putExtra("editor_key", title);

        startActivityForResult(intent, 1011);
    }

    /**
     * The CDN connection is dropped before settings open; onActivityResult for 1001 reconnects,
     * since settings may have changed the account.
     */
    private void openSettings() {
        cdnManager.disconnect();
        StreamerApplication app = (StreamerApplication) getApplication();
        app.setAppMode(79110);

        Intent intent = new Intent(this, O110SettingsActivity.class);
        startActivityForResult(intent, 1001);
    }

    /**
     * Without an HTTP URL from the CDN there is nothing to share, so the dialog is not shown.
     */
    private void showShareDialog() {
        String shareUrl = cdnManager.getHttpUrl();

        if (shareUrl == null) {
            Log.e(TAG, "no url... not ready");
            return;
        }

        (getResources().getBoolean(R.bool.feature_share_only_in_list)
                ? ShareHelper.createPreloadShareDialog(this, shareListener,
                        R.layout.game_item_light)
                : ShareHelper.createShareDialog(this, shareListener,
                        R.layout.game_item_light)).show();
    }

    /**
     * If the current token's string form contains "publish_actions" the post dialog opens
     * directly. Otherwise a login fragment is added and the dialog opens when it reports any
     * result.
     */
    private void shareToFacebook() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && token.toString().contains("publish_actions")) {
            showConfirmDialog();
        } else {
            final FacebookLoginFragment authDelegate = new FacebookLoginFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container_facebook_share_fragment, authDelegate);
            ft.commit();

            authDelegate.awaitLoginResult(new FacebookLoginFragment.ResultCallback() {
                @Override
                public void onResult(String result) {
                    showConfirmDialog();
                }
            });
        }
    }

    private void showConfirmDialog() {
        FacebookPostDialog sharePost = new FacebookPostDialog(this, cdnManager, 2, "");
        sharePost.show();
    }

    /**
     * 1001 reconnects the CDN and handles sign-out, 1011 applies an edited title, and 5623
     * confirms a share.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            // user may change CDN setting to logout... so it is better to check here!
            cdnManager.launchForSwitch(79110, cdnListener);

            // A null result from settings means no change; the CDN has already been relaunched
            // above.
            if (data == null) {
                return;
            }

            // -1, including a missing extra, is taken as sign-out: the sign-in screen replaces
            // this activity.
            int newCdn = data.getIntExtra("new_cdn", -1);

            if (newCdn == -1) {
                /** it is a sign of being sign-out */
                Intent intent = new Intent(this, MultipleSignInActivity.class);
                startActivity(intent);
                finish();
                return;
            } else {
                analytics.changeActiveCdn(newCdn);
            }
        } else if (requestCode == 1011) {
            String title = null;

            // Only an OK result carries a title; cancelling the editor leaves the current title
            // unchanged.
            if (resultCode == RESULT_OK) {
                title = data.getStringExtra("editor_key");
            }

            if (title != null) {
                cdnTitle = title;

                final int cdnPlatform = cdnManager.getSwitchState(79110);
                O110Settings settings = O110Settings.getInstance(this);
                settings.putCachedCdnTitle(cdnPlatform, cdnTitle);

                try {
                    // The new title is cached per platform and then sent to the CDN; a remote
                    // failure is only logged, leaving the cache and view updated.
                    cdnManager.updateCdnSetting2(1, cdnTitle);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (broadcastTitleText != null) {
                            broadcastTitleText.setText(cdnTitle);
                        }
                    }
                });
            }
        } else if (requestCode == 5623) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AvtToast.makeText0(getBaseContext(), R.string.toast_share_ok,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isCameraOpened() {
        return cameraOpened;
    }

    /**
     * Chooses the supported camera size closest in area to the configured resolution, preferring
     * MJPEG and falling back to YUYV. It caches the product name, warns on a resolution mismatch,
     * and starts preview.
     */
    private void startCameraPreview() {
        O110Settings settings = O110Settings.getInstance(this);
        int colorFormat;

        IAVerStreamer.Size expectedVideoSize = settings.getVideoResolutionSize();
        int width = 640; // default
        int height = 480; // default

        List<Size> sizes;
        if (uvcCamera != null) {
            colorFormat = UVCCamera.FRAME_FORMAT_MJPEG;
            sizes = uvcCamera.getSupportedSizeList(colorFormat);

            int expectedArea = expectedVideoSize.width * expectedVideoSize.height;
            int difference = Integer.MAX_VALUE;
            int actualWidth = 0;
            int actualHeight = 0;

            // An empty MJPEG list switches to YUYV; if that list is empty too, no size is picked
            // and 640x480 is used.
            if (sizes.size() == 0) {
                Log.w(TAG, "try YUYV because this UVC does not support MJPEG");

                colorFormat = UVCCamera.FRAME_FORMAT_YUYV;
                sizes = uvcCamera.getSupportedSizeList(colorFormat);
            }

            // pick the supported size closest in area to the configured resolution
            for (Size size : sizes) {
                // For a 1280x720 target (921600): 640x480 differs by 614400 and 1280x720 by 0, so
                // 1280x720 wins. Ties keep the earlier entry because the comparison is strict.
                int area = size.width * size.height;
                int diff = Math.abs(area - expectedArea);

                if (diff < difference) {
                    actualWidth = size.width;
                    actualHeight = size.height;
                    difference = diff;
                }
            }

            if (actualWidth * actualHeight == 0) {
                width = 640;
                height = 480;
            } else {
                width = actualWidth;
                height = actualHeight;
            }

            // Stores the product name in the application. onDettach clears it when this device is
            // unplugged.
            StreamerApplication streamerApp = (StreamerApplication) getApplication();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                streamerApp.setCachedValue(uvcCamera.getDevice().getProductName());
            } else {
                streamerApp.setCachedValue(uvcCamera.getDeviceName());
            }
        } else {
            colorFormat = UVCCamera.FRAME_FORMAT_MJPEG;
            height = 480;
        }

        // Only differs when no supported size equals the configured one. The dialog appears only
        // when the smallest configured dimension also differs from the stored smallest width.
        if (expectedVideoSize.height != height || expectedVideoSize.width != width) {
            // check with video resolution - smallest height/width
            int smallestSize = settings.getVideoResolutionSmallestWidth();
            int expectedSize = Math.min(expectedVideoSize.height, expectedVideoSize.width);

            if (smallestSize != expectedSize) {
                showResolutionMismatchDialog();
            } else {
                Log.w(TAG, String.format("It's ok, I guess. Better than never. preview=%dx%d",
                        width, height));
                Log.d(TAG, String.format("target size: %dx%d",
                        expectedVideoSize.width, expectedVideoSize.height));
            }
        }

        // Marked open before preview starts, so isCameraOpened is true even when startPreview
        // fails.
        cameraOpened = true;

        if (cameraPreview.startPreview(uvcCamera, width, height, colorFormat)) {
            // Streaming needs both a running preview and a CDN URL; without a URL the button stays
            // disabled until a CDN result enables it.
            setStreamButtonEnabled(cdnManager.getRtmpUrl() != null);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (disconnectTip != null) {
                        disconnectTip.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            Log.e(TAG, "failed to open camera");
        }
    }

    /**
     * A no-op when no preview was started. It shows the disconnect tip and disables streaming
     * until a camera connects again.
     */
    private void stopCameraPreview() {
        if (!cameraOpened) {
            return;
        }

        if (cameraPreview != null) {
            cameraPreview.stopPreview(uvcCamera);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (disconnectTip != null) {
                        disconnectTip.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        cameraOpened = false;

        setStreamButtonEnabled(false);
    }

    /**
     * Required by CameraDialog.CameraDialogParent; returns null after onDestroy.
     */
    @Override
    public USBMonitor getUSBMonitor() {
        return usbMonitor;
    }

    @Override
    public void onDialogResult(boolean canceled) {
        Log.d(TAG, "onDialogResult " + canceled);
    }

    /**
     * Showing restarts the frame animation from the first frame; hiding stops it. The padding view
     * is toggled together with the bar.
     */
    private void showCountdown(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (circleBar != null) {
                    circleBar.setVisibility(show ? View.VISIBLE : View.GONE);

                    if (show) {
                        circleBar.setCircleBar(countdownFrames);
                        circleBar.startCustomAnimation();
                        circleBar.setCircleBarAnim(true);
                    } else {
                        circleBar.stopCustomAnimation();
                    }
                }

                View paddingViewForLoading = findViewById(R.id.avt_uec_they_want_this_padding_for_loading);
                if (paddingViewForLoading != null) {
                    paddingViewForLoading.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Ignored until a camera preview runs. When broadcasting it stops the stream, optionally after
     * an 8 s fade to the personal-ending image; otherwise it starts, on platform 5 through the
     * Facebook post dialog.
     */
    private void toggleStreaming() {
        if (streamButton == null) {
            return;
        }

        if (!isCameraOpened()) {
            Log.w(TAG, "device not connected, unable to stream");
            return;
        }

        // The progress overlay is shown for both directions; CDN callbacks hide it again.
        setProgressVisible(true);

        O110Settings settings = O110Settings.getInstance(this);
        boolean personalEndingEnabled = settings.isPersonalEndingEnabled();

        if (isBroadcasting()) {
            if (popTitleText != null) {
                popTitleText.setEnabled(true);
            }

            if (micSourceOption != null) {
                micSourceOption.setEnabled(true);
            }

            if (changeCameraButton != null) {
                changeCameraButton.setEnabled(true);
            }

            AvtToast.makeText0(getBaseContext(), R.string.toast_stop_broadecast,
                    Toast.LENGTH_SHORT).show();

            // With a personal ending the stream keeps running while the image fades in, and
            // stopBroadcast runs from the timer.
            if (personalEndingEnabled) {
                if (cameraPreview != null) {
                    cameraPreview.setBackgroundBitmap(settings.getPersonalEndingBitmap());
                    cameraPreview.setBackgroundBitmapAlpha(0.0f);
                }

                if (uploadText != null) {
                    uploadText.setVisibility(View.GONE);
                }

                cancelMessage(2011);
                cancelMessage(2012);

                streamingLive = false;

                final int duration = 8 * 1000; // 8s

                // Ticks every 10 ms and skips the first 100 ms. The alpha is five times the
                // elapsed fraction, capped at 1: at 7200 ms remaining, (1-0.9)*5 = 0.5. It reaches
                // 1 once 6400 ms remain, i.e. after 1.6 s.
                personalEndingTimer = new CountDownTimer(duration, 10) {
                    @Override
                    public void onTick(long remain) {
                        // times 5 for fast-forward
                        if (remain < (duration - 100)) {
                            float ratio = remain / (float) duration;
                            float alpha = (1.0f - ratio) * 5.0f;

                            if (alpha > 1.0f) {
                                alpha = 1.0f;
                            }

                            if (cameraPreview != null) {
                                cameraPreview.setBackgroundBitmapAlpha(alpha);
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        stopBroadcast();
                    }
                };

                personalEndingTimer.start();
            } else {
                stopBroadcast();
            }
        } else {
            // Cleared by onStreamConnectionLost. onStreamReadyToBroadcast uses it to decide
            // whether to offer the ad.
            broadcastStarting = true;

            lastBitrateRatio = 0.0;

            if (popTitleText != null) {
                popTitleText.setEnabled(false);
            }

            if (micSourceOption != null) {
                micSourceOption.setEnabled(false);
            }

            if (changeCameraButton != null) {
                changeCameraButton.setEnabled(false);
            }

            if (personalEndingEnabled) {
                if (cameraPreview != null) {
                    // The ending image is kept on the preview but made fully transparent so the
                    // new broadcast shows the camera.
                    cameraPreview.setBackgroundBitmapAlpha(0);
                }
            }

            final int cdnPlatform = cdnManager.getSwitchState(79110);

            if (cdnPlatform == 5) {
                FacebookPostDialog sharePost = new FacebookPostDialog(this, cdnManager, 0, "");
                sharePost.show();
            } else {
                startStreaming();
            }
        }
    }

    /**
     * Creates and preloads the ad only when both feature flags are on. Closing an ad loads the
     * next one, so one is ready for the following stop.
     */
    private void initInterstitialAd() {
        if (getResources().getBoolean(R.bool.feature_enable_interstitial_ad)
                && getResources().getBoolean(R.bool.feature_o110_post_stream_interstitial_ad)) {
            interstitialAd = new InterstitialAd(getBaseContext());
            interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.w(TAG, "onAdFailedToLoad: " + errorCode);
                }

                @Override
                public void onAdClosed() {
                    Log.v(TAG, "onAdClosed");
                    loadInterstitialAd();
                }
            });

            loadInterstitialAd();
        }
    }

    /**
     * Repeats the feature check because it is also called from the ad's close callback.
     */
    private void loadInterstitialAd() {
        if (getResources().getBoolean(R.bool.feature_enable_interstitial_ad)
                && getResources().getBoolean(R.bool.feature_o110_post_stream_interstitial_ad)) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .build();

            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Shows the ad only if one finished loading; otherwise nothing happens.
     */
    protected void onConnectFailed() {
        if (getResources().getBoolean(R.bool.feature_enable_interstitial_ad)
                && getResources().getBoolean(R.bool.feature_o110_post_stream_interstitial_ad)) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    /**
     * Initialises GStreamer and the native wrapper, then starts the stream thread that builds the
     * encoder and audio chain and polls status every second until broadcasting turns false. Any
     * failure before the thread starts re-enables the button and returns.
     */
    public void startStreaming() {
        setStreamButtonEnabled(false);

        try {
            GStreamer.init(this);
            streamWrapper.init();
        } catch (Exception e) {
            AvtToast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, "Gstreamer init fail");
            setStreamButtonEnabled(true);
            return;
        }

        // A thread left from the previous broadcast or its teardown is stopped before a new one is
        // created.
        if (streamThread != null) {
            streamThread.stop();
            streamThread = null;
        }

        streamUrl = cdnManager.getRtmpUrl();
        if (streamUrl == null) {
            Log.e(TAG, "unable to start stream, no url");
            setStreamButtonEnabled(true);
            return;
        }
        Log.v(TAG, "stream url is ready");

        // Must be true before the thread starts, or its polling loop would exit at once.
        broadcasting = true;
        // Seeds BandwidthControl with the configured maxima before the first poll feeds it live
        // figures.
        applyBandwidthSettings();

        streamThread = new AVerThread(new AVerThread.AVerRunnable() {
            @Override
            public void run(AVerThread thread) {
                // Plain capture is stopped first so startAudioCaptureWithSettings can open a
                // recorder that also feeds the AAC encoder.
                stopAudioCapture();
                startEncoder();
                startAudioCaptureWithSettings();

                // poll the RTMP status once a second while broadcasting
                while (broadcasting) {
                    // The sleep comes before the read, so the first sample is taken a second after
                    // the encoder starts.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    int rtmpStatus = streamWrapper.getRtmpStatus();
                    // The wrapper's rates are divided by 1024 for the kbps figures shown and
                    // compared; for example 512000 becomes 500.0.
                    double sendBitrate = streamWrapper.getSendBitrate() / 1024.0;
                    double recvBitrate = streamWrapper.getRecvBitrate() / 1024.0;
                    Log.v(TAG, String.format("status=0x%x, recv=%.3fkbps, send=%.3fkbps",
                            rtmpStatus, recvBitrate, sendBitrate));

                    updateBitrateStatus(rtmpStatus, recvBitrate, sendBitrate);
                    updateElapsedTime();

                    // Each poll feeds BandwidthControl, which may fire frame-rate or bitrate
                    // events handled by applyFrameRate and applyVideoBitrate.
                    bandwidthControl.setBufferFreeRate(streamWrapper.getBufferFreeRate());
                    bandwidthControl.setAverageVideoBitRate(streamWrapper.getAverageSendBitrate());
                }
            }
        });
        streamThread.start();

        if (analytics != null) {
            analytics.sendStartLiveTimeInterval();

            // Reads the camera after the thread has started. It relies on onConnect having
            // replaced the placeholder with an opened device, which isCameraOpened checked in
            // toggleStreaming.
            String deviceName = uvcCamera.getDeviceName();
            Log.v(TAG, String.format("uvc name: %s", deviceName));

            String config;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                config = String.format("%s/%s", uvcCamera.getDevice().getManufacturerName(),
                        uvcCamera.getDevice().getProductName());
            } else {
                config = String.format("%s/%s", getString(R.string.ga_label_use_camera_uvc),
                        deviceName);
            }
            analytics.sendO110BroadcastConfig(config);
        }
    }

    private boolean isBroadcasting() {
        return broadcasting;
    }

    /**
     * A second call while stopped only logs. Teardown runs on a new thread: the recorder is
     * released, the encoder stopped, and plain capture restarted while the activity is started so
     * the volume meter keeps working.
     */
    private void stopBroadcast() {
        if (!isBroadcasting()) {
            Log.w(TAG, "already stopped");
            return;
        }

        // Clearing the flags first makes both polling loops exit, and the elapsed-time label goes
        // blank.
        broadcasting = false;
        streamingLive = false;

        if (streamThread != null) {
            streamThread.stop();
            streamThread = null;
        }

        // Teardown runs off the caller's thread, so the UI thread never waits on the recorder,
        // encoder or CDN calls.
        streamThread = new AVerThread(new AVerThread.AVerRunnable() {
            @Override
            public void run(AVerThread thread) {
                releaseAudioCapture();
                stopEncoder();
                // Plain capture is restarted only while the activity is started, which keeps the
                // volume meter running without reopening the mic after onStop.
                if (activityStarted) {
                    startAudioCapture();
                }
            }
        });
        streamThread.start();

        // broadcastStartTime is 0 until the first countdown ends, so a broadcast stopped before
        // any countdown reports no duration.
        if (analytics != null && broadcastStartTime > 0) {
            int currentCdn = cdnManager.getSwitchState(79110);
            long duration = System.currentTimeMillis() - broadcastStartTime;
            analytics.sendTotalBroadcastTime(currentCdn, duration);
        }
    }

    /**
     * Both the codec config buffers and the encoded frames go to the same publisher, config first,
     * as the codec emits them. An IOException ends the broadcast as a lost connection, before the
     * live broadcast is requested.
     */
    private void startEncoder() {
        mediaCodec = new SollaLorCodec(0);
        rtmpStreamer = new StreamPublisher();

        // Dumping is off and the publisher takes the audio source at value 1 of EnumAudioSource.
        rtmpStreamer.setParameter(StreamParameters.ParameterKey.ENUM_PARAMETER_DUMP, false);
        rtmpStreamer.setParameter(StreamParameters.ParameterKey.ENUM_PARAMETER_AUDIO,
                IAVerStreamer.EnumAudioSource.valueOf(1));

        O110Settings settings = O110Settings.getInstance(getApplicationContext());
        IAVerStreamer.Size videoSize = settings.getVideoResolutionSize();
        int videoBitrate = settings.getVideoBitrate();
        int iFrameInterval = settings.getIFrameInterval();
        int frameRate = settings.getFrameRate();

        try {
            // COLOR_FormatSurface means the codec takes frames from an input surface, which
            // cameraPreview.startEncoding drives, instead of from buffers.
            mediaCodec.setVideoFormat("video/avc",
                    videoSize.width, videoSize.height, videoBitrate, frameRate, iFrameInterval,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, true,
                    avtDevice.shouldUseH264MainProfile());
            mediaCodec.onSurfaceBuffer.set(new SingleEventHandler.IEvent<SollaLorCodec.SurfaceBuffer>() {
                @Override
                public void invoke(Object sender, SollaLorCodec.SurfaceBuffer p) {
                    rtmpStreamer.writeVideo(p.buffer, p.bufferInfo);
                }
            });

            mediaCodec.onCodecConfig.set(new SingleEventHandler.IEvent<SollaLorCodec.SurfaceBuffer>() {
                @Override
                public void invoke(Object sender, SollaLorCodec.SurfaceBuffer p) {
                    rtmpStreamer.writeVideo(p.buffer, p.bufferInfo);
                }
            });

            // The publisher is started before encoding so it exists when the codec emits its first
            // config buffer.
            rtmpStreamer.startUrl(streamUrl, videoSize.width, videoSize.height, videoBitrate,
                    frameRate);

            cameraPreview.startEncoding(mediaCodec);
        } catch (IOException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onStreamConnectionLost();
                }
            });
            return;
        }

        // For a smallest width of 720 the CDN receives "720p".
        final String resolution = String.format(Locale.US, "%dp", settings.getVideoResolutionSmallestWidth());
        try {
            cdnManager.startLiveBroadcast(resolution);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the CDN how long the broadcast ran, stops feeding the codec, and closes the publisher.
     * A remote or IO failure is logged and teardown continues.
     */
    private void stopEncoder() {
        long streamTime = System.currentTimeMillis() - broadcastStartTime;
        try {
            cdnManager.stopLiveBroadcast(streamTime);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Encoding stops before the publisher is closed because the codec callbacks write into
        // rtmpStreamer, which is nulled below.
        cameraPreview.stopEncoding();

        if (rtmpStreamer != null) {
            try {
                rtmpStreamer.stop();
            } catch (IOException e) {
                e.printStackTrace();
            }
            rtmpStreamer = null;
        }

        mediaCodec = null;
    }

    /**
     * Starts a recorder with no encoder attached, so it only feeds the VolumeMeter. The level
     * indicator is shown unless the mic is muted.
     */
    private void startAudioCapture() {
        audioCapture = new AudioRecorder();
        audioCapture.addFrameListener(audioSettings);
        audioCapture.prepareRecorder(getAudioSource());
        audioCapture.startRecording();

        final boolean visible = !O110Settings.getInstance(this).getMicrophoneMute();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (volumeIndicator != null) {
                    volumeIndicator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Stops the current recorder but keeps the reference; the next start creates a new
     * AudioRecorder.
     */
    private void stopAudioCapture() {
        if (audioCapture != null) {
            audioCapture.stopRecording();
            audioCapture.closeFileWriters();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (volumeIndicator != null) {
                    volumeIndicator.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /** called from the stream thread */
    private void startAudioCaptureWithSettings() {
        // Same recorder set-up as startAudioCapture plus an AAC encoder as file writer, the
        // configured audio bitrate, and the stored mute and dB adjustment applied to the meter.
        audioCapture = new AudioRecorder();
        audioCapture.addFrameListener(audioSettings);
        audioCapture.prepareRecorder(getAudioSource());

        O110Settings settings = O110Settings.getInstance(getApplicationContext());
        AacEncoder audioEncoder = new AacEncoder(0);

        audioCapture.addFileWriter(audioEncoder);
        audioCapture.setBitrate(settings.getAudioBitrate());
        // The mute and volume settings are applied before recording starts so the first frames
        // already follow them.
        audioSettings.setMute(settings.getMicrophoneMute());
        audioSettings.setVolumeDb(settings.getVolumeAdjustment());
        audioCapture.startRecording();

        final boolean visible = !settings.getMicrophoneMute();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (volumeIndicator != null) {
                    volumeIndicator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Used by the teardown thread; it stops the broadcast recorder and closes its writers, which
     * include the AAC encoder.
     */
    private void releaseAudioCapture() {
        if (audioCapture != null) {
            audioCapture.stopRecording();
            audioCapture.closeFileWriters();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (volumeIndicator != null) {
                    volumeIndicator.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * clean() first so only this handler receives levels. Levels arrive from the recorder's frames
     * and go to updateVolumeIcon.
     */
    private void bindAudioVolumeEvents() {
        audioSettings.levelChanged.clean();
        audioSettings.levelChanged.set(new SingleEventHandler.IEvent<Integer>() {
            @Override
            public void invoke(Object sender, Integer volume) {
                updateVolumeIcon(volume);
            }
        });
    }

    /**
     * Each event is cleared before its handler is set, so exactly one handler is bound per event.
     * Audio bitrate changes are only logged; the audio encoder keeps its start bitrate.
     */
    private void bindEncoderEvents() {
        bandwidthControl.onFrameRateChanged.clean();
        bandwidthControl.onFrameRateChanged.set(new SingleEventHandler.IEvent<Integer>() {
            @Override
            public void invoke(Object sender, Integer p) {
                applyFrameRate(p);
            }
        });

        bandwidthControl.onVideoBitrateChanged.clean();
        bandwidthControl.onVideoBitrateChanged.set(new SingleEventHandler.IEvent<Double>() {
            @Override
            public void invoke(Object sender, Double p) {
                applyVideoBitrate(p.intValue());
            }
        });

        bandwidthControl.onAudioBitrateChanged.clean();
        bandwidthControl.onAudioBitrateChanged.set(new SingleEventHandler.IEvent<Double>() {
            @Override
            public void invoke(Object sender, Double p) {
                logAudioBitrate(p.intValue());
            }
        });
    }

    /**
     * Called once per start. It copies frame rate, bitrate caps, policy and the frame-rate-control
     * switch from settings.
     */
    private void applyBandwidthSettings() {
        O110Settings settings = O110Settings.getInstance(this);
        bandwidthControl.setFrameRate(settings.getFrameRate());
        bandwidthControl.setMaxVideoBitRate(settings.getVideoBitrate());
        bandwidthControl.setMaxAudioBitRate(settings.getAudioBitrate());
        bandwidthControl.setPolicy(settings.getBandwidthControlPolicy());
        bandwidthControl.setEnableFrameRateControl(settings.getBandwidthControlEnabled());
    }

    /**
     * Converts a requested frame rate into a per-frame delay for the preview: none at the
     * configured rate, otherwise 1000/(fps+0.5) truncated, e.g. 15 fps gives 64.
     */
    private void applyFrameRate(int frameRate) {
        if (cameraPreview != null) {
            int delayCountInMs = 0;
            O110Settings settings = O110Settings.getInstance(this);
            int settingFps = settings.getFrameRate();

            if (settingFps != frameRate) {
                delayCountInMs = (int) (1000 / (frameRate + 0.5));
            }

            cameraPreview.setDelayInFrames(delayCountInMs);
        }
    }

    /**
     * Changes the encoder bitrate mid-stream and requests a sync frame, so the new rate starts at
     * a key frame. Both keys and setParameters require API 19.
     */
    private void applyVideoBitrate(int bitRate) {
        if (mediaCodec != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate);
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);

                mediaCodec.setParameters(params);
            } else {
                Log.w(TAG, "not support dynamic bitrate change anymore");
            }
        }
    }

    private void logAudioBitrate(int bitRate) {
        Log.d(TAG, "adjust audio bitrate to " + bitRate);
    }

    /**
     * Chooses how the overlay's title and channel name are filled for the current platform, then
     * sets the popup title text. offline only matters on the YouTube-default path, where it skips
     * sending the title to the server.
     */
    private void refreshStreamStatus(boolean offline) {
        if (cdnManager == null) {
            Log.d(TAG, ">>> no factory...");
            return;
        }

        final int cdnPlatform = cdnManager.getSwitchState(79110);

        switch (cdnPlatform) {
            case 0:
                loadCdnTitle(cdnPlatform);
                break;
            case 1:
                // Without the gaming feature, platform 1 uses a generated default title that is
                // also pushed to the server.
                if (getResources().getBoolean(R.bool.feature_enable_youtube_gaming)) {
                    loadCdnTitle(cdnPlatform);
                } else {
                    loadDefaultTitle(offline);
                }
                break;
            case 2:
            case 3:
                loadCdnTitle(cdnPlatform);
                break;
            case 5:
                loadUserTitle();
                break;
            // The custom platform shows its CDN name in the channel field; only when that view is
            // absent is the title cleared.
            case 99:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (channelNameText != null) {
                            channelNameText.setText(cdnManager.getCdnName(cdnPlatform));
                        } else if (broadcastTitleText != null) {
                            broadcastTitleText.setText("");
                        }
                    }
                });
                break;
            default:
                break;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (popTitleText != null) {
                    popTitleText.setText(getPopupTitleResId(cdnPlatform));
                }
            }
        });
    }

    /**
     * Uses the cached title for the platform, or fetches it on a background thread when the
     * network is up. With no cache and no network the title view keeps its old text. The channel
     * name is always posted.
     */
    private void loadCdnTitle(final int cdnPlatform) {
        final O110Settings settings = O110Settings.getInstance(this);
        final Handler handler = new Handler(Looper.getMainLooper());

        cdnTitle = settings.getCachedCdnTitle(cdnPlatform);

        if (cdnTitle == null) {
            if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
                Log.w(TAG, "no network, cannot get from server");
            } else {
                Thread wt = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The fetched title is cached even if null; the next call then finds no
                        // cache and fetches again.
                        cdnTitle = cdnManager.getCdnTitle();
                        settings.putCachedCdnTitle(cdnPlatform, cdnTitle);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (broadcastTitleText != null) {
                                    broadcastTitleText.setText(cdnTitle);
                                }
                            }
                        });
                    }
                }, "refresh CDN title");
                wt.start();
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (broadcastTitleText != null) {
                        broadcastTitleText.setText(cdnTitle);
                    }
                }
            });
        }

        // Posted through the main-looper handler so it is safe from the CDN callback threads.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (channelNameText != null) {
                    channelNameText.setText(cdnManager.getCdnName(cdnPlatform));
                }
            }
        });
    }

    /** Used for YouTube when the Gaming feature is disabled. */
    @Deprecated
    private void loadDefaultTitle(boolean offline) {
        // Takes the cached title or a default built from the account user name, trims it to the
        // CDN limit, optionally sends it to the server, and caches the result.
        final O110Settings settings = O110Settings.getInstance(this);
        final Handler handler = new Handler(Looper.getMainLooper());

        cdnTitle = settings.getCachedCdnTitle(1,
                getString(R.string.title_youtube_default_broadcast_name,
                        cdnManager.getUserName(1), ""));

        // trim the title, default or cached
        int titleLengthLimit = cdnManager.getTitleLengthLimit(1);

        // A limit of 0 or less means no trimming; with a limit of 100, a 120-character title keeps
        // its first 100 characters.
        if (titleLengthLimit > 0) {
            if (cdnTitle != null && cdnTitle.length() > titleLengthLimit) {
                cdnTitle = cdnTitle.substring(0, titleLengthLimit);
            }
        }

        if (!offline) {
            // send new title to server
            try {
                cdnManager.updateCdnSetting2(1, cdnTitle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        settings.putCachedCdnTitle(1, cdnTitle);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (broadcastTitleText != null && cdnTitle != null) {
                    broadcastTitleText.setText(cdnTitle);
                }

                if (channelNameText != null) {
                    channelNameText.setText(cdnManager.getCdnName(1));
                }
            }
        });
    }

    /**
     * Platform 5 shows no title outside a broadcast; during one it shows the title cached for
     * platform 5.
     */
    private void loadUserTitle() {
        final O110Settings settings = O110Settings.getInstance(this);
        final Handler handler = new Handler(Looper.getMainLooper());

        if (!isBroadcasting()) {
            cdnTitle = "";
        } else {
            cdnTitle = settings.getCachedCdnTitle(5);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (broadcastTitleText != null && cdnTitle != null) {
                    broadcastTitleText.setText(cdnTitle);
                }

                if (channelNameText != null) {
                    channelNameText.setText(cdnManager.getCdnName(5));
                }
            }
        });
    }

    private void startLiveInfoPolling() {
        // Refresh the counters

        dislikeCount = 0;
        // The counters are reset even when an existing thread is kept, so that thread's next
        // differing poll refreshes all three views.
        likeCount = 0;
        viewerCount = 0;

        // Only one poller runs at a time; the thread clears this field when it exits so the next
        // overlay can start a new one.
        if (liveInfoThread != null) {
            Log.w(TAG, "don't start, use old thread");
            return;
        }

        final int cdnPlatform = cdnManager.getSwitchState(79110);
        final int updateInterval;

        // Platform 1 is polled every 60 s, platform 0 every 15 s, and others every 30 s.
        if (cdnPlatform == 1) {
            updateInterval = 1 * 60 * 1000; // 1 min
        } else if (cdnPlatform == 0) {
            updateInterval = 15 * 1000; // 15s
        } else {
            updateInterval = 30 * 1000; // 30s
        }

        liveInfoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isBroadcasting()) {
                    // Polling stops as soon as the platform is no longer authorised, even
                    // mid-broadcast.
                    if (cdnManager == null || !cdnManager.isAuthorized(cdnPlatform)) {
                        Log.w(TAG, "stop query");
                        break;
                    }

                    int currentViewers = viewerCount;
                    int currentLikes = likeCount;
                    int currentDislikes = dislikeCount;

                    Bundle liveInfo = cdnManager.getStatusBundle();

                    if (liveInfo != null) {
                        currentViewers = liveInfo.getInt("viewers", viewerCount);

                        // Platform 1 reports likes and dislikes. Platform 0 shows followers and
                        // views in those two slots. Other platforms update only the viewer count.
                        switch (cdnPlatform) {
                            case 1:
                                currentLikes = liveInfo.getInt("likes", likeCount);
                                currentDislikes = liveInfo.getInt("dislikes", dislikeCount);
                                break;
                            case 0:
                                currentLikes = liveInfo.getInt("followers", likeCount);
                                currentDislikes = liveInfo.getInt("views", dislikeCount);
                                break;
                            default:
                                break;
                        }
                    }

                    // Views are updated only on change. A missing bundle or key keeps the previous
                    // value, so nothing is redrawn.
                    if (currentViewers != viewerCount
                            || currentLikes != likeCount
                            || currentDislikes != dislikeCount) {

                        updateLiveCounters(currentViewers, currentLikes, currentDislikes);

                        viewerCount = currentViewers;
                        likeCount = currentLikes;
                        dislikeCount = currentDislikes;
                    }

                    // The sleep comes after the check, so a stop is noticed at most one interval
                    // late.
                    try {
                        Thread.sleep(updateInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Log.v(TAG, "live counter update stopped");
                liveInfoThread = null;
            }
        }, "CDN live info");
        liveInfoThread.start();
    }

    /**
     * Formats each count with grouping in the default locale, e.g. 12345 becomes "12,345" in a US
     * locale.
     */
    private void updateLiveCounters(final int viewers,
                                    final int likes,
                                    final int dislikes) {
        runOnUiThread(new Runnable() {
            @SuppressLint("DefaultLocale")
            @Override
            public void run() {
                if (viewersText != null) {
                    viewersText.setText(
                            String.format("%,d", viewers));
                }

                if (likesText != null) {
                    likesText.setText(
                            String.format("%,d", likes));
                }

                if (dislikesText != null) {
                    dislikesText.setText(
                            String.format("%,d", dislikes));
                }
            }
        });
    }

    /**
     * Shows whole seconds since the countdown ended, e.g. 125400 ms gives 125, formatted by
     * O110MainActivityStreamingByService.formatDuration. The label is blank when not live.
     */
    private void updateElapsedTime() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cdnNameText != null) {
                    if (streamingLive) {
                        long currentTimestamp = System.currentTimeMillis();
                        long streamingSeconds = (currentTimestamp - broadcastStartTime) / 1000;

                        cdnNameText.setText(
                                O110MainActivityStreamingByService.formatDuration(streamingSeconds));
                    } else {
                        cdnNameText.setText("");
                    }
                }
            }
        });
    }

    /**
     * Platforms 0 and 1 offer editing the broadcast title; all others offer editing a name.
     */
    private int getPopupTitleResId(int cdnPlatform) {
        int id;

        switch (cdnPlatform) {
            case 0:
            case 1:
                id = R.string.popup_change_broadcast_title;
                break;
            default:
                id = R.string.popup_change_name;
                break;
        }

        return id;
    }

    /**
     * Shows one selectable item per filter picture. A tap passes the item's index to
     * EffectRenderer.FilterType.fromIndex and applies it to the preview.
     */
    private class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

        private int[] mPics;
        private String[] nameArray;

        /**
         * Items are counted by mPics, so nameArray needs at least as many entries or binding fails
         * on the first extra item.
         */
        FilterAdapter(int[] mPics,String[] nameArray) {
            this.mPics = mPics;
            this.nameArray = nameArray;
        }

        public class FilterViewHolder extends RecyclerView.ViewHolder
        {
            public ImageView imageView;
            public TextView textView;
            public FilterViewHolder(View view)
            {
                super(view);
                imageView = (ImageView) view.findViewById(R.id.filter_pic_imageView);
                textView = (TextView) view.findViewById(R.id.filter_name_textView);
            }
        }


        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return onCreateFilterViewHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(FilterViewHolder holder, int position) {
            onBindFilterViewHolder(holder,position);
        }

        public FilterViewHolder onCreateFilterViewHolder(ViewGroup parent,
                                                             int viewType) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_o110_filter_item,parent,false);

            return new FilterViewHolder(layout);
        }

        public void onBindFilterViewHolder(FilterViewHolder holder,
                                      final int position) {
            holder.imageView.setImageResource(mPics[position]);
            holder.textView.setText(nameArray[position]);
            // The position is stored as the view's tag and read back on click, so the listener
            // does not depend on the bound position.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = Integer.parseInt(v.getTag().toString());

                    if (cameraPreview != null) {
                        cameraPreview.setEffect(EffectRenderer.FilterType.fromIndex(pos));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mPics.length;
        }
    }

    /**
     * Binds ServiceScreenStreamer if needed and retries from onServiceConnected. Once bound it
     * shows the service's full-screen window, unbinds and finishes.
     */
    private void launchFullScreenStreamer() {
        if (streamerService == null) {
            Log.w(TAG, "waiting service connected");

            // Records that the connection callback must call back here once the binder arrives.
            pendingAction = 211;
            Intent intent = new Intent(this, ServiceScreenStreamer.class);
            bindService(intent, streamerConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
            return;
        }

        try {
            // A remote failure returns without unbinding or finishing, leaving this activity open
            // on a screen onCreate never filled.
            streamerService.showFullScreenWindow();
            streamerService.unfocusWindow(806);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "show fullscreen: " + e.getMessage());
            return;
        }

        try {
            // Unbinding an unbound connection throws IllegalArgumentException, which is logged so
            // finish() still runs.
            unbindService(streamerConnection);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unbind " + e.getMessage());
        }

        finish();
    }

    /**
     * Set to 211 when the full-screen launch waits for the service binding.
     */
    private int pendingAction = 0;

    private AIDLScreenStreamer streamerService;

    /**
     * Stores the AIDL interface when bound and retries a pending full-screen launch. It clears the
     * interface when the service disconnects.
     */
    private final ServiceConnection streamerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            streamerService = AIDLScreenStreamer.Stub.asInterface(service);

            if (pendingAction == 211) {
                launchFullScreenStreamer();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            streamerService = null;
        }
    };

    /**
     * The message names the configured smallest width. The neutral button opens settings, which
     * also disconnects the CDN until settings returns.
     */
    private void showResolutionMismatchDialog() {
        O110Settings settings = O110Settings.getInstance(this);

        new AlertDialog.Builder(this, R.style.AppTheme_Dialog_Alert)
                .setTitle(R.string.uvc_resolution_not_match_dialog_title)
                .setMessage(
                        getString(R.string.uvc_resolution_not_match_dialog_message,
                        settings.getVideoResolutionSmallestWidth()))
                .setNeutralButton(R.string.title_activity_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openSettings();
                    }
                })
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // noop
                    }
                })
                .show();
    }
}
