/*
 * Test screen that previews a USB video camera on a texture view and can push encoded video plus
 * microphone audio to an RTMP server. The USBMonitor connect listener opens each permitted device
 * as a new UVCCamera, swaps it into camera under lock, and fills the spinner with that camera's
 * MJPEG and YUV frame sizes. The preview buttons start or stop cameraView at the chosen size. The
 * broadcast buttons run AVerThread workers: the start worker brings up audio recording and a
 * SollaLorCodec whose output goes to a StreamPublisher, then polls stream statistics each second
 * while running is true. The stop worker tears both down again.
 */
package com.sollalor.camerastreamer;

import android.hardware.usb.UsbDevice;
import android.media.MediaCodecInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.sollalor.audio.AudioRecorder;
import com.sollalor.encoder.AacEncoder;
import com.sollalor.averstreamerapp.IAVerStreamer;
import com.sollalor.jni.AVerStreamWraper;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.widget.UvcCameraTextureView;
import com.sollalor.stream.publish.StreamParameters;
import com.sollalor.stream.publish.StreamPublisher;
import com.sollalor.util.SollaLorCodec;
import com.sollalor.util.AvtDevice;
import com.sollalor.util.AvtToast;
import com.sollalor.util.SingleEventHandler;
import com.sollalor.util.thread.AVerThread;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.widget.CameraViewInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.freedesktop.gstreamer.GStreamer;

public class UvcTestActivity extends com.serenegiant.common.BaseActivity
	implements View.OnClickListener, CameraDialog.CameraDialogParent, CameraViewInterface.Callback {

	private static final String TAG = "UvcTestActivity";

	// for accessing USB and USB camera
	private USBMonitor usbMonitor;
	/**
	 * Replaced on each onConnect and destroyed in onDestroy; the lifecycle methods and USB
	 * callbacks touch it only while holding lock.
	 */
	private UVCCamera camera;
	private final Object lock = new Object();

    /**
     * Used here only to decide whether the video encoder takes the H.264 main profile.
     */
    private AvtDevice device;
    private UvcCameraTextureView cameraView;
    private Spinner spinner;

    /**
     * At most one worker is kept: both startLiveBroadcast and stopLiveBroadcast stop the current
     * one before creating its replacement.
     */
    private AVerThread thread;
    private SollaLorCodec mediaCodec;
    private StreamPublisher rtmpStreamer;
    private AudioRecorder audioEncoder;
    private final AVerStreamWraper streamWrapper = new AVerStreamWraper();
    private boolean streaming = false;
    /**
     * Volatile because the UI thread writes it while the polling loop reads it on the worker, and
     * startRtmpStreamer also clears it from the worker when it fails.
     */
    private volatile boolean running = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_uvc_test);

		device = AvtDevice.init(this);

		cameraView = (UvcCameraTextureView) this.findViewById(R.id.camera_full_view);
		if (cameraView != null) {
			Log.d(TAG, "found UvcCameraTextureView");
		}

        // Holds the size strings from loadSupportedSizes, such as "M:1280x720", which
        // startCameraPreview parses back into a format and a size.
        spinner = (Spinner) this.findViewById(android.R.id.list);

        View btn;
		// button1 opens the device dialog, button2 and button3 start and stop the preview, and
		// text1 and text2 start and stop the broadcast; any view missing from the layout is
		// skipped.
		btn = findViewById(android.R.id.button1);
		if (btn != null) btn.setOnClickListener(this);
		btn = findViewById(android.R.id.button2);
		if (btn != null) btn.setOnClickListener(this);
        btn = findViewById(android.R.id.button3);
        if (btn != null) btn.setOnClickListener(this);
        btn = findViewById(android.R.id.text1);
        if (btn != null) btn.setOnClickListener(this);
        btn = findViewById(android.R.id.text2);
        if (btn != null) btn.setOnClickListener(this);

		usbMonitor = new USBMonitor(this, connectListener);
        // An unopened UVCCamera exists from the start, so camera is non-null until onConnect swaps
        // in an opened one.
        camera = new UVCCamera();
	}

	@Override
	protected void onStart() {
		super.onStart();
		synchronized (lock) {
			if (usbMonitor != null) {
				// Registered in onStart and unregistered in onStop, so attach and connect
				// callbacks arrive only while the activity is started.
				usbMonitor.register();
			}
			if (camera != null) {
                camera.startPreview();
            }
		}
	}

	@Override
	protected void onStop() {
		synchronized (lock) {
            if (camera != null) {
                camera.stopPreview();
            }
            usbMonitor.unregister();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		synchronized (lock) {
            if (camera != null) {
                // The field is cleared under lock so a later onConnect neither destroys this
                // camera a second time nor gets it reused.
                camera.destroy();
                camera = null;
            }

			if (usbMonitor != null) {
				usbMonitor.destroy();
				usbMonitor = null;
			}
		}
		super.onDestroy();
	}

    @Override
    public void onClick(View view) {
	    switch (view.getId()) {
            case android.R.id.text1:
                startLiveBroadcast();
                break;
            case android.R.id.text2:
                stopLiveBroadcast();
                break;
            case android.R.id.button1: {
                UvcCameraDialog.showDialog(UvcTestActivity.this);
                break;
            }
            case android.R.id.button2:
                startCameraPreview();
                break;
            case android.R.id.button3:
                stopCameraPreview();
                break;
            default:
                break;
        }
    }

    private void startCameraPreview() {
        // With nothing selected the preview uses MJPEG (1) at 1920x1080.
        int supportedSize = 1;
        int width = 1920, height = 1080;
        final Object item;
        if (spinner != null && spinner.getSelectedItem() != null) {
            item = spinner.getSelectedItem();
            String selected = item.toString();
            Log.d(TAG,"start with "+selected);
            // E.g. "Y:640x480" sets supportedSize 0, substring(2) leaves "640x480", and split
            // gives width 640 and height 480; an "M:" entry keeps 1.
            if (selected != null && selected.contains("x")) {
                supportedSize = selected.startsWith("Y") ? 0 : 1;
                selected = selected.substring(2); //0:Y , 1:M
                String[] wh = selected.split("x");
                width = Integer.parseInt(wh[0]);
                height = Integer.parseInt(wh[1]);
            }
        }

        Toast.makeText(UvcTestActivity.this,
                String.format(Locale.US,"%d x %d", width, height), Toast.LENGTH_SHORT).show();
        // Uses whatever camera the field holds right now, which may still be the unopened one if
        // no device has connected.
        cameraView.startPreview(camera, width, height, supportedSize);
    }

    private void stopCameraPreview() {
        cameraView.stopPreview(camera);
    }

    private final USBMonitor.OnDeviceConnectListener connectListener = new USBMonitor.OnDeviceConnectListener() {

        @Override
        public void onAttach(UsbDevice device) {
            Toast.makeText(UvcTestActivity.this, "USB_DEVICE_ATTACHED", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDettach(UsbDevice device) {
            Toast.makeText(UvcTestActivity.this, "USB_DEVICE_DETACHED", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            Log.d(TAG, "onConnect "+createNew);

            // The new camera is opened and queried before lock is taken; only the swap is locked,
            // and the camera it replaces is destroyed.
            UVCCamera uvc = new UVCCamera();
            uvc.open(ctrlBlock);
            loadSupportedSizes(uvc);

            synchronized (lock) {
                if (camera != null) {
                    camera.destroy();
                }
                camera = uvc;
            }
        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            Log.d(TAG, "onDisconnect");
            synchronized (lock) {
                if (camera != null) {
                    // The closed camera stays in the field until the next onConnect or onDestroy
                    // destroys it.
                    camera.close();
                }
            }
        }

        @Override
        public void onCancel(UsbDevice device) {
            Log.d(TAG, "onCancel");
        }
    };

    /**
     * MJPEG sizes come first with prefix "M:", then YUV sizes with "Y:"; these prefixes must match
     * the parsing in startCameraPreview.
     */
    private void loadSupportedSizes(UVCCamera uvcCamera) {
        Log.d(TAG, "" + uvcCamera.getSupportedSize());
        // 1: MJPEG sizes, 0: YUV sizes
        List<com.serenegiant.usb.Size> mList = uvcCamera.getSupportedSizeList(1);
        final ArrayList<String> sizeList = new ArrayList<>();
        for (com.serenegiant.usb.Size size : mList) {
            sizeList.add(String.format(Locale.US, "M:%dx%d", size.width, size.height));
        }

        mList = uvcCamera.getSupportedSizeList(0);
        for (com.serenegiant.usb.Size size : mList) {
            sizeList.add(String.format(Locale.US, "Y:%dx%d", size.width, size.height));
        }

        // Spinner changes must happen on the UI thread, so the adapter swap is posted there;
        // sizeList is final so the Runnable can capture it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (spinner != null) {
                    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_list_item_1, sizeList);
                    spinner.setAdapter(spinnerAdapter);
                }
            }
        });
    }

    private void startLiveBroadcast() {
        // If GStreamer or the wrapper fails to start, the error is shown and no worker is created.
        try {
            GStreamer.init(this);
            streamWrapper.init();
        }
        catch (Exception e) {
            AvtToast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG,"Gstreamer init fail");
            return;
        }

        // Clearing running first lets an earlier polling loop leave its while before the old
        // worker is stopped and replaced.
        running = false;
        if (thread != null) {
            thread.stop();
            thread = null;
        }
        running = true;

        thread = new AVerThread(new AVerThread.AVerRunnable() {
            @Override
            public void run(AVerThread aVerThread) {
                Log.d(TAG, "startLiveBroadcast thread ENTER");
                streaming = true;
                // Anything left by a previous broadcast is released first.
                if (audioEncoder != null) stopAudioEncoder();
                if (rtmpStreamer != null) stopRtmpStreamer();
                startAudioEncoder();
                startRtmpStreamer();

                // Runs until running is cleared by stopLiveBroadcast or by a failed
                // startRtmpStreamer, or until the thread is interrupted; e.g. a send value of
                // 802816 logs as 784.000kbps.
                while (running)
                {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                    int status = streamWrapper.getRtmpStatus();
                    double sendBitrate = streamWrapper.getSendBitrate()/1024.0;
                    double recvBitrate = streamWrapper.getRecvBitrate()/1024.0;
                    Log.d(TAG, String.format("status=0x%x, recv=%.3fkbps, send=%.3fkbps", status, recvBitrate, sendBitrate));
                }

                Log.d(TAG, "startLiveBroadcast thread LEAVE");
            }
        });
        thread.start();
    }

    private void stopLiveBroadcast() {
        // Ending the polling loop comes first; the teardown then runs on a fresh worker, off the
        // UI thread.
        running = false;

        if (thread != null) {
            thread.stop();
            thread = null;
        }

        thread = new AVerThread(new AVerThread.AVerRunnable() {
            @Override
            public void run(AVerThread aVerThread) {
                Log.d(TAG, "stopLiveBroadcast thread ENTER");

                stopAudioEncoder();
                stopRtmpStreamer();
                streaming = false;
                Log.d(TAG, "stopLiveBroadcast thread LEAVE");
            }
        });
        thread.start();
    }

    private void startRtmpStreamer() {
        // The codec and the publisher are made fresh on every broadcast; the fields let
        // stopRtmpStreamer reach them later.
        mediaCodec = new SollaLorCodec(0L);
        rtmpStreamer = new StreamPublisher();
        rtmpStreamer.setParameter(StreamParameters.ParameterKey.ENUM_PARAMETER_DUMP, false);
        rtmpStreamer.setParameter(StreamParameters.ParameterKey.ENUM_PARAMETER_AUDIO, IAVerStreamer.EnumAudioSource.valueOf(1));

        try
        {
            // 720x480 at 784000 bps and 30 fps with surface input; startUrl below repeats the same
            // size, bitrate and frame rate, so the two calls must change together.
            mediaCodec.setVideoFormat("video/avc", 720, 480, 784*1000,
                    30, 4, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                    true, device.shouldUseH264MainProfile());

            mediaCodec.onSurfaceBuffer.set(new SingleEventHandler.IEvent()
            {
                @Override
                public void invoke(Object sender, Object event)
                {
                    final SollaLorCodec.SurfaceBuffer buffer = (SollaLorCodec.SurfaceBuffer)event;
                    publishBuffer(sender,buffer);
                }

                public void publishBuffer(Object sender, SollaLorCodec.SurfaceBuffer buffer)
                {
                    rtmpStreamer.writeVideo(buffer.buffer, buffer.bufferInfo);
                }
            });

            mediaCodec.onCodecConfig.set(new SingleEventHandler.IEvent()
            {
                @Override
                public void invoke(Object sender, Object event)
                {
                    final SollaLorCodec.SurfaceBuffer buffer = (SollaLorCodec.SurfaceBuffer)event;
                    publishBuffer(sender,buffer);
                }

                public void publishBuffer(Object sender,SollaLorCodec.SurfaceBuffer buffer)
                {
                    rtmpStreamer.writeVideo(buffer.buffer, buffer.bufferInfo);
                }
            });

            String rtmp_url = "rtmp://live.twitch.tv/app/YOUR_STREAM_KEY";
            rtmpStreamer.startUrl(rtmp_url, 720, 480, 784*1000, 30);

            // Encoding starts only after the publisher has been started, so the first buffers
            // already have somewhere to go.
            cameraView.startEncoding(mediaCodec);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Clearing running makes the start worker skip its polling loop; the toast is posted
            // to the UI thread because this runs on the worker.
            running = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(UvcTestActivity.this, "Broadcast failed to start", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void stopRtmpStreamer() {
        // Encoding stops before the publisher is stopped and dropped, so cameraView no longer
        // feeds a codec that writes to it.
        cameraView.stopEncoding();

        if (rtmpStreamer != null)
        {
            try
            {
                rtmpStreamer.stop();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            rtmpStreamer = null;
        }
        mediaCodec = null;
    }

    private void startAudioEncoder() {
        // Records microphone audio at 128 kbps, passing it to an AacEncoder that is attached as a
        // file writer.
        audioEncoder = new AudioRecorder();
        audioEncoder.prepareRecorder(IAVerStreamer.EnumAudioSource.Mic.toValue());

        AacEncoder aacEncoder = new AacEncoder(0L);
        audioEncoder.addFileWriter(aacEncoder);

        audioEncoder.setBitrate(128 * 1000);
        audioEncoder.startRecording();
    }

    private void stopAudioEncoder() {
        // The null check lets this run again after an earlier stop, such as the start worker's
        // cleanup followed by the stop worker.
        if (audioEncoder != null) {
            audioEncoder.stopRecording();
            audioEncoder.closeFileWriters();
            audioEncoder = null;
        }
    }

	@Override
	public USBMonitor getUSBMonitor() {
		// Returns null after onDestroy has released the monitor.
		return usbMonitor;
	}

	@Override
	public void onDialogResult(boolean canceled) {
		// Only logs the result; true comes from the dialog's cancel button, false after a
		// permission request.
		Log.d(TAG, String.format("onDialogResult: %s", canceled));
	}

	@Override
	public void onSurfaceCreated(CameraViewInterface view, Surface surface) {
		// The surface callbacks here only log; preview and encoding are driven through cameraView
		// instead.
		Log.d(TAG,"onSurfaceCreated");
	}

	@Override
	public void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height) {
		Log.d(TAG,String.format("onSurfaceChanged w=%d, h=%d", width, height));
	}

	@Override
	public void onSurfaceDestroy(CameraViewInterface view, Surface surface) {
		Log.d(TAG,"onSurfaceDestroy");
	}
}
