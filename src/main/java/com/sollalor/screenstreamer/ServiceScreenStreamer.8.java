package com.sollalor.screenstreamer;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.sollalor.averstreamerapp.AbstractScreenStreamer;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.util.AvtDevice;
import com.sollalor.util.OneTextView;
import com.sollalor.util.UvcCameraHelper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import wei.mark.standout.ui.Window;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ServiceScreenStreamer extends AbstractScreenStreamer
        implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, CdnResultCallback {

    /**
     * Holds the streamer through a WeakReference so that queued messages do not keep the service
     * reachable.
     */
    private static class StreamHandler extends Handler {
        private final WeakReference<ServiceScreenStreamer> streamerRef;

        StreamHandler(ServiceScreenStreamer streamer) {
            super();
            streamerRef = new WeakReference<ServiceScreenStreamer>(streamer);
        }

        @Override
        public void handleMessage(Message msg) {
            // Live state is read once per message. The unstable and disconnected cases act only
            // while live streaming, but the clear case always runs.
            boolean isLiving = streamerRef.get().isLiveStreaming();

            switch (msg.what) {
                case 2012:
                    streamerRef.get().showNetworkUnstable( false );
                    break;
                case 2011:
                    if (isLiving) {
                        streamerRef.get().showNetworkUnstable( true );
                    }
                    break;
                case 2021:
                    if (isLiving) {
                        Log.w("ServiceScreenStreamer", "GO! stop procedure");
                        streamerRef.get().showNetworkDisconnected();
                    }
                    break;
            }
        }
    }

    /**
     * Static, so it is shared across instances. Ids are only ever added, in onShow, and onHide
     * does not remove them.
     */
    private static final Set<Integer> windowIds = new HashSet<>();

    private UvcCameraHelper uvcCameraHelper;
    private View cameraContainer;
    private View controlPanel;
    private TextView titleView;
    private Button actionButton;
    private AvtDevice device;
    private String cameraId;
    private TextureView previewTexture;
    private CameraCaptureSession captureSession;
    private CameraDevice cameraDevice;
    private Size previewSize;
    private CaptureRequest.Builder requestBuilder;
    private CaptureRequest captureRequest;

    private int callingStateA = 1003;
    private int bcStateCode = 1002;
    int cameraState2 = 0;
    private boolean cameraFailed = false;
    private Camera1Preview cameraPreview = null;
    private final Semaphore cameraLock = new Semaphore(1);

    private int connectState = 0;

    private View canvasRotationIn = null;
    private View cameraView = null;
    private View backgroundView = null;
    private View cameraSurfaceView = null;
    private OneTextView chatTextView = null;
    private LinearLayout controlLayout = null;
    private FrameLayout cameraFrame = null;
    private int previewWidth = 0;
    private int previewHeight = 0;
    private int tutorialStep;
    private CountDownTimer countdownTimer;
    private boolean chatVisible2;
    private final CameraDevice.StateCallback cameraStateCallback;

    /**
     * Orders sizes by pixel area. For example, 1920x1080 (2,073,600) sorts above 1280x720
     * (921,600).
     */
    private static class SizeComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Sets previewWidth and previewHeight from the UVC camera, the Camera1 preferred size, or the
     * first non-back-facing camera2 device, in that order. If an exception is caught, the previous
     * values stay.
     */
    private void choosePreviewSize() {
        if (getResources().getBoolean(R.bool.feature_uvc_camera_support)
                && isUvcCameraAttached()) {
            Log.d("ServiceScreenStreamer", "FIXME: try to get preferred size from uvc");
            // A fixed 4:3 size is used for UVC.
            previewWidth = 128;
            previewHeight = 96;
        } else {
            // If there is no Camera1 preferred size, it falls through to the camera2 lookup.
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
                // The loop variable shadows the field. Only the first matching camera is stored in
                // this.cameraId.
                for (String cameraId : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    // Skip back-facing cameras.
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK)
                        continue;

                    StreamConfigurationMap smap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    Size largest = Collections.max(Arrays.asList(smap.getOutputSizes(SurfaceTexture.class)), new SizeComparator());
                    Size result = pickPreviewSize(smap.getOutputSizes(SurfaceTexture.class), largest.getWidth(), largest.getHeight(), false);
                    // Landscape puts the longer side in the width. A 1920x1080 result gives
                    // 1920x1080 in landscape and 1080x1920 in portrait.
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
     * Uses the first front-facing camera for both previewSize and cameraId. If there is none, both
     * keep their earlier values.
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
     * Size selection must come first, because configureTransform does nothing while previewSize is
     * null.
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
            // Waits at most 2500 ms for cameraLock, and throws on timeout instead of opening the
            // device.
            if (!cameraLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            if (!requestCameraPermission()) {
                hideStreamingWindows();
                return;
            }
            manager.openCamera(cameraId, cameraStateCallback, null);
        } catch (CameraAccessException e) {
            Log.e("cameratag", "error 1: CameraAccessException");
            e.printStackTrace();
        } catch (InterruptedException e) {
            Log.e("cameratag", "error 2: InterruptedException");
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        } catch (IllegalArgumentException e) {
            Log.e("cameratag", "error 3: IllegalArgumentException");
            cameraFailed = true;
            setupCameraPreview();
        }
    }

    /**
     * Blocks until cameraLock is free. Pending captures are aborted before the session closes.
     * Nulling the fields makes isCameraOpen return false.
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
            int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            Matrix matrix = new Matrix();
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            // Surface rotations are 0 to 3. For ROTATION_0 and ROTATION_180, postRotate below gets
            // 0 or 2 * 180 = 360 degrees.
            if (Surface.ROTATION_90 != rotation && Surface.ROTATION_270 != rotation) {
                if (rotation == Surface.ROTATION_0 || Surface.ROTATION_180 == rotation) {
                    // The buffer height is the view height scaled by aspect plus 0.1. For a
                    // 1280x720 preview (aspect about 1.778) in a 300x400 view, the height is 400 *
                    // 1.878, about 751.
                    RectF bufferRect = new RectF(0.0F, 0.0F, width, height * (aspect + 0.1F));
                    bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                    matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                    matrix.postRotate(rotation * 180, centerX, centerY);
                }
            } else {
                // For 90 and 270 the buffer rectangle swaps the preview's width and height. The
                // view is then scaled to cover it, and rotated by (rotation - 2) * 90: -90 for
                // ROTATION_90 and 90 for ROTATION_270.
                RectF bufferRect = new RectF(0.0F, 0.0F, previewSize.getHeight(), previewSize.getWidth());
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                // For example, a 400x300 view and a 1280x720 preview give max(300/720, 400/1280),
                // which is about 0.417.
                float scale = Math.max(height / previewSize.getHeight(), width / previewSize.getWidth());
                matrix.postScale(scale, scale, centerX, centerY);
                matrix.postRotate((rotation - 2) * 90, centerX, centerY);
            }
            previewTexture.setTransform(matrix);
        }
    }

    /**
     * Returns without a session unless the texture, previewSize and an open device all exist.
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
            // The buffer is sized to previewSize before the Surface is made from it, so the camera
            // output matches the transform above.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(surface);
            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device may have been closed and nulled before configuration finished,
                    // and then the session is not kept.
                    if (null == cameraDevice) {
                        return;
                    }
                    captureSession = session;
                    if (requestBuilder != null) {
                        try {
                            // Autofocus and exposure modes go on the shared builder before it is
                            // built into the repeating request.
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
                    // A configuration failure takes the same setupCameraPreview path as an
                    // IllegalArgumentException in openCamera.
                    setupCameraPreview();
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    final boolean isCameraOpen() {
        return cameraDevice != null;
    }

    /**
     * A connected UVC camera stops through the helper. Otherwise the camera2 device closes only
     * when open. Window 804 closes in both cases.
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
     * Posted to the main looper so it can be called from any thread. It acts only while the
     * window's visibility equals 1.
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
     * Posted to the main looper so that toggleCamera runs there when called from the helper.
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
        if (!windowIds.contains(id)) {
            windowIds.add(id);
        }
        switch (id) {
            case 806:
                setSmallIconAlpha( tutorialStep != 1 );
                startPanelRotation();

                // The debug flag always disables the live button. Otherwise the button is enabled
                // only when cameraState2 is 203, chat is hidden and no countdown is running, and
                // left as it is in other cases.
                if (getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
                    setLiveButtonEnabled( false );
                } else if (cameraState2 == 203 && !chatVisible2 && countdownTimer == null) {
                    setLiveButtonEnabled( true );
                }
                break;
        }
        return super.onShow(id, window);
    }

    @Override
    public boolean onHide(int id, Window window) {
        switch (id) {
            case 806:
                // Undoes what onShow set for this window: icon alpha and panel rotation.
                setSmallIconAlpha( false );
                stopPanelRotation();
                break;
        }
        return super.onHide(id, window);
    }

    private class VolumeObserver extends ContentObserver {
        VolumeObserver(Context ctx, Handler h) {
            super(h);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        /**
         * Zero in lastVolume doubles as the "initial" marker. For example, with lastVolume 0 and
         * cur 5, checkMicVolume runs and lastVolume becomes 5. A later cur of 0 runs it again and
         * resets lastVolume to 0. While the volume stays at 0, every change is treated as initial.
         */
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (lastVolume == 0) { // initial
                lastVolume = cur;
                if (cur >= 1) {
                    checkMicVolume();
                }
            }
            if (lastVolume >= 1) {
                lastVolume = cur;
                if (cur == 0) {
                    checkMicVolume();
                }
            }
        }
    }
}
