/*
 * Binds the camera service when the screen is created, gives it the preview surface and sends
 * stream, stop and camera-switch requests to it as the user taps. cameraStreamer stays null until
 * onServiceConnected and again after a disconnect or onDestroy, so every call checks it first. The
 * surface can be ready before the bind completes, so surfaceChanged keeps the holder and size and
 * onServiceConnected sends them once the service arrives. The stream button's label is read back
 * from the service after each action and on every bitrate report.
 */
package com.sollalor.camerastreamer;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.sollalor.averstreamerapp.AIDLCameraStreamer;
import com.sollalor.averstreamerapp.AbstractCameraStreamer;
import com.sollalor.averstreamerapp.IAVerStreamer;
import com.sollalor.averstreamerapp.O110Settings;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.cdn.CdnFactory;
import com.sollalor.util.AnalyticsHelper;
import com.sollalor.util.WizardHelper;

import java.util.Locale;

/**
 * Phone camera (O110) main screen. It binds ServiceCameraStreamer, hands it the preview surface,
 * and starts, stops and switches the camera stream through it. The stream goes to the RTMP
 * address of the service chosen for the camera mode.
 */
public class O110MainActivityStreamingByService extends AbstractCameraStreamer
        implements View.OnClickListener, SurfaceHolder.Callback {
    private static final String TAG = "O110MainActivity";

    /** 4001 streams the back camera, 4002 the front one (the "camera" extra). */
    protected int cameraId = 4001;
    protected AnalyticsHelper analytics;

    /**
     * Remote interface of the bound service; null while unbound, so a null here means the request
     * is skipped.
     */
    private AIDLCameraStreamer cameraStreamer;
    private CdnFactory cdnManager;
    private SurfaceHolder surfaceHolder;
    /**
     * Last surface format and size, kept so a bind that completes after surfaceChanged can still
     * pass them to the service.
     */
    private int surfaceFormat;
    private int surfaceWidth;
    private int surfaceHeight;
    private TextView streamButton;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cameraStreamer = AIDLCameraStreamer.Stub.asInterface(service);
            try {
                // The camera is pushed only when the activity was started with the "camera" extra;
                // otherwise the service keeps the source it already has.
                if (getIntent().hasExtra("camera")) {
                    cameraStreamer.setCameraSource(toVideoSource(cameraId));
                }
                cameraStreamer.registerActivity(O110MainActivityStreamingByService.this);
                // A non-null holder means surfaceChanged already ran before the bind finished, so
                // the cached values are sent now.
                if (surfaceHolder != null) {
                    cameraStreamer.surfaceChange(surfaceFormat, surfaceWidth, surfaceHeight, 0);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The label follows the service's state, so it reads "stop" if the service was already
            // streaming when the screen bound to it.
            refreshStreamButton();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cameraStreamer = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_o110_main);

        // An explicit "camera" extra wins; without one, a saved front-facing source gives 4002 and
        // anything else gives 4001.
        boolean front = O110Settings.getInstance(this).getVideoSource() == IAVerStreamer.EnumVideoSource.Camera_Facing_Front;
        cameraId = getIntent().getIntExtra("camera", front ? 4002 : 4001);
        analytics = new AnalyticsHelper(this, getString(R.string.ga_screen_o110_main));

        SurfaceView preview = (SurfaceView) findViewById(R.id.camera_preview);
        preview.getHolder().addCallback(this);
        streamButton = (TextView) findViewById(R.id.button_stream);
        streamButton.setOnClickListener(this);
        findViewById(R.id.button_change_camera).setOnClickListener(this);

        cdnManager = new CdnFactory(getBaseContext());
        cdnManager.notifyStatus(79110);

        // The connection callback comes later, so cameraStreamer is still null when onCreate
        // returns and early clicks are ignored.
        bindService(WizardHelper.getO110MainServiceIntent(this), connection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    @Override
    protected void onDestroy() {
        // Unregisters while still bound, because unbindService below drops the connection.
        if (cameraStreamer != null) {
            try {
                cameraStreamer.unregisterActivity(this);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            cameraStreamer = null;
        }
        unbindService(connection);
        cdnManager.disconnect();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_stream:
                handleStreamButton();
                break;
            case R.id.button_change_camera:
                // Toggles between the two ids; any id other than 4001 becomes 4001.
                switchCamera(cameraId == 4001 ? 4002 : 4001);
                break;
            default:
                break;
        }
    }

    /** Starts the stream on the chosen service's RTMP address, or stops the running one. */
    public void handleStreamButton() {
        if (cameraStreamer == null) {
            Log.w(TAG, "camera service not bound yet");
            return;
        }
        try {
            if (cameraStreamer.isStreaming()) {
                cameraStreamer.stopStreaming();
                unlockOrientation();
            } else {
                String url = cdnManager.getRtmpUrl();
                // With no URL the method returns before refreshStreamButton, so the button and
                // orientation stay unchanged.
                if (url == null) {
                    Log.e(TAG, "unable to start stream, no url");
                    return;
                }
                // Keeps the current orientation for the whole stream; unlockOrientation releases
                // it after a stop.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                cameraStreamer.startStreaming(url);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Runs after a RemoteException as well, so the label always matches what the service
        // reports.
        refreshStreamButton();
    }

    /**
     * The id is stored even while unbound, but onServiceConnected sends it only when the activity
     * was started with the "camera" extra.
     */
    protected void switchCamera(int cameraId) {
        this.cameraId = cameraId;
        if (cameraStreamer != null) {
            try {
                cameraStreamer.setCameraSource(toVideoSource(cameraId));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    protected void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * 4002 maps to the front camera and every other id to the back one, passed as the service's
     * integer value.
     */
    private static int toVideoSource(int cameraId) {
        return (cameraId == 4002 ? IAVerStreamer.EnumVideoSource.Camera_Facing_Front
                : IAVerStreamer.EnumVideoSource.Camera_Facing_Back).toValue();
    }

    /**
     * The service reports the bitrate while it streams. The broadcast starts on the service's own
     * thread, so the stream button's label follows the stream here.
     */
    @Override
    public void onRtmpBitrate(double up, double down) {
        // The label is set through runOnUiThread because the report does not arrive on the main
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshStreamButton();
            }
        });
    }

    private void refreshStreamButton() {
        boolean streaming = false;
        try {
            // A failed call leaves streaming false, so the button shows the start label.
            streaming = cameraStreamer != null && cameraStreamer.isStreaming();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        streamButton.setText(streaming ? R.string.O110_stop_stream : R.string.O110_start_stream);
    }

    /** Seconds as h:mm:ss, e.g. 125 gives 0:02:05. */
    public static String formatDuration(long seconds) {
        // Hours are not wrapped at 24: 90061 seconds gives 25:01:01.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    @Override
    public SurfaceHolder getSurfaceHolder() {
        // Null before the first surfaceChanged and after surfaceDestroyed.
        return surfaceHolder;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The holder is recorded here rather than in surfaceCreated, because only this callback
        // carries the format and size the service needs.
        surfaceHolder = holder;
        surfaceFormat = format;
        surfaceWidth = width;
        surfaceHeight = height;
        if (cameraStreamer != null) {
            try {
                cameraStreamer.surfaceChange(format, width, height, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder stops a later bind from sending the size of a surface that is gone.
        surfaceHolder = null;
        if (cameraStreamer != null) {
            try {
                cameraStreamer.surfaceDestroy();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
