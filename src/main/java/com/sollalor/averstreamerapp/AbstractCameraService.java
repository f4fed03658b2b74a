/*
 * Runs an Android background service that opens a legacy Camera, draws each preview frame through
 * EGL/GLES onto a display surface and, while broadcasting, also onto a hardware H.264 encoder's
 * input surface, while an AudioRecorder feeds an AAC encoder. Both encoders write into one
 * StreamPublisher. onSurfaceChanged starts a draw thread: it opens the camera, builds the EGL
 * objects, loops on frame-available signals calling drawFrame, and closes everything in its
 * finally block. startBroadcast creates the publisher, starts an encoding thread that waits for
 * RTMP status NORMAL before starting audio and video, and starts a polling thread. That thread
 * reads status and bitrates from the native wrapper and feeds BandwidthControl, whose callbacks
 * retune frame rate and bitrates. State shared across threads is guarded by the volatile
 * m_bCapturing flag and by m_drawFrameThreadLock, m_EncoderSurfaceLock and m_VideoEncoderLock.
 */
package com.sollalor.averstreamerapp;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.opengl.GLES20;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.WindowSurface;
import com.sollalor.audio.AudioRecorder;
import com.sollalor.encoder.AacEncoder;
import com.sollalor.audio2.VolumeMeter;
import com.sollalor.filter.EffectRenderer;
import com.sollalor.jni.AVerStreamWraper;
import com.sollalor.stream.StreamBufferQueue;
import com.sollalor.stream.publish.StreamPublisher;
import com.sollalor.stream.publish.StreamParameters;
import com.sollalor.util.AVerLog;
import com.sollalor.util.SollaLorCodec;
import com.sollalor.util.AvtDevice;
import com.sollalor.util.AvtToast;
import com.sollalor.util.BandwidthControl;
import com.sollalor.util.SingleEventHandler;
import com.sollalor.util.thread.AVerThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.freedesktop.gstreamer.GStreamer;

/**
 * Subclasses forward SurfaceHolder events to onSurfaceChanged/onSurfaceDestroy and implement the
 * abstract hooks at the end, which receive camera, RTMP, bitrate and volume events.
 */
public abstract class AbstractCameraService extends Service
{
	private static final boolean	DEBUG_CAMERA	= false;
	private static final boolean	DEBUG_LOG		= false;

	private static final String TAG = "AbstractCameraService";

	/**
	 * User settings
	 */
	private IAVerStreamer.EnumVideoSource m_videoSource = IAVerStreamer.EnumVideoSource.Camera_Facing_Back;
	/**
	 * A Surface.ROTATION_* constant, not degrees; onCameraOrientationChanged replaces it and
	 * setCameraDisplayOrientation converts it to degrees.
	 */
	private int mRotation = Surface.ROTATION_90;
	/**
	 * The encode size is reloaded from settings on every openCamera, changed by setResolution, and
	 * swapped to portrait order by startVideoEncoder.
	 */
	private int mEncodeResolutionWidth = 1920;
	private int mEncodeResolutionHeight = 1080;
	/**
	 * Fixed to TEXTURE, so the SURFACE/YV12 branches below are reached only if this value changes.
	 */
	private final IAVerStreamer.EnumPreviewMode m_previewMode = IAVerStreamer.EnumPreviewMode.TEXTURE;
	/**
	 * Blocks a second tap-to-focus while one is running; it is cleared by the autofocus callback
	 * or when setParameters/autoFocus throws.
	 */
	private boolean mIsFocusing = false;


	/*
	 * data
	 */
	// video
	private final AVerStreamWraper m_streamWraper;
	/**
	 * Non-null only between a successful openCamera and closeCamera/switchCamera; several methods
	 * read it from other threads, so they copy it to a local first.
	 */
	protected Camera m_Camera;
	/**
	 * Index passed to Camera.open; -1 marks "no camera" after release.
	 */
	private int m_usedCameraId;
	/**
	 * Display orientation in degrees returned by setCameraDisplayOrientation; 90 or 270 makes
	 * getIsCameraPortrait true.
	 */
	private int m_cameraOrientation;
	private SurfaceHolder m_createdSurfaceHolder;

	// audio
	private AudioRecorder m_audioRecorder;
	/**
	 * Preview frame rate times 1000 as the Camera API uses it, e.g. 30000 for 30 fps; it is
	 * divided by 1000 before going to the encoder.
	 */
	private int m_CameraPreviewThousandFps;

	private SollaLorCodec m_VideoEncoder;
	private StreamPublisher m_h264StreamWriter;
	private final boolean m_bHardwareEncoderVideoEnabled = true;


	/*
	 * live connect timing/status
	 */
	private int m_rtmpStatus;
	private double m_liveMediaBitrate;
	private double m_LiveSendingBitrate; // bit/s
	/**
	 * Written by broadcast and camera-switch calls and read on the draw thread, hence volatile;
	 * while true, drawFrame also renders into the encoder surface.
	 */
	private volatile boolean	m_bCapturing = false;

	/*
	 * Frame available flag
	 */
	private int m_availableFrameCount = 0;

	private AVerThread m_drawFrameThread;
	private AVerThread m_encodingThread;
	// video texture
	private SurfaceTexture m_CameraTexture;
	private WindowSurface m_DisplaySurface;
	private EffectRenderer m_frameBuffer;
	// video encoding
	private EglCore m_EglCore;
	private WindowSurface m_EncoderSurface;

	// bitmap
	private EffectRenderer mBitmapFrameBuffer;

	/**
	 * Texture id owned by m_frameBuffer; the camera SurfaceTexture is created on it, so it is only
	 * valid while that renderer exists.
	 */
	private int m_frameTextureId;

	/**
	 * Loaded from shared preferences each time the preview texture is created; when true a moving
	 * coloured block is drawn on both outputs.
	 */
	private volatile boolean m_bDrawDebugBlock = false;
	/**
	 * Reused every frame to hold the SurfaceTexture transform, so no array is allocated per frame.
	 */
	private final float[] m_cameraTransformMatrix = new float[16];

	/**
	 * -1 means "use the saved setting"; bandwidth control sets an override through setBitrate, and
	 * stopVideoEncoder resets it.
	 */
	private int m_videoBitrate = -1;
	/**
	 * Same convention as m_videoBitrate; stopBroadcast resets it to -1.
	 */
	private int m_audioBitrate = -1;
	/**
	 * Frame counter advanced only when AVerLog debugging is on; drawExtra uses it to move and
	 * recolour the debug block.
	 */
	private int m_FrameCount;
	private long m_FrameGroupBeginIndex = 0;
	private long m_FrameGroupBeginTime;
	/**
	 * System.nanoTime of the last encoded-frame pass, used with m_minFrameIntervalNs to cap the
	 * encoding rate.
	 */
	private long m_previousFrameTime;
	private long m_minFrameIntervalNs;
	/**
	 * Guards creation and teardown of m_VideoEncoder; whenever both locks are taken it is acquired
	 * inside m_EncoderSurfaceLock, in drawFrame, stopVideoEncoder and setBitrate alike.
	 */
	private final Object m_VideoEncoderLock = new Object();

	/**
	 * Requested filter index plus a pending flag; the change is applied by drawFrame so that the
	 * GL calls run on the thread owning the EGL context.
	 */
	private int mFilterType = 0;
	private boolean mIsFilterChange = false;
	/**
	 * While true and the personal ending is enabled, drawFrame blends the ending bitmap into the
	 * encoded video using mTextureAlpha.
	 */
	private boolean mLiveIsEndFlag;
	private float mTextureAlpha;
	/**
	 * Size of the display surface last reported to onSurfaceChanged; used for the display viewport
	 * and to size the ending bitmap.
	 */
	private int mDisplaySurfaceWidth;
	private int mDisplaySurfaceHeight;
	private OrientationEventListener mOrientationEventListener;

	public AbstractCameraService()
	{
		// The native stream wrapper lives as long as the service; the polling thread queries it
		// for RTMP status and bitrates.
		m_streamWraper = new AVerStreamWraper();
		m_videoBitrate = -1;
		m_previousFrameTime = 0;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mDeviceInfo = AvtDevice.init(this);
		// The listener fires on every sensor angle change, so it re-reads the display's rotation
		// and only forwards a change when that rotation differs; previousRotation starts at -1 so
		// the first callback always forwards.
		mOrientationEventListener = new OrientationEventListener(this) {
			private int previousRotation = -1;

			@Override
			public void onOrientationChanged(int orientation) {

				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				int rotation = wm.getDefaultDisplay().getRotation();

				if (rotation != previousRotation) {
					Log.d(TAG, "new orientation = " + rotation);
					onCameraOrientationChanged(rotation);
					previousRotation = rotation;
				}
			}
		};
	}

	/**
	 * Exists because the listener created in onCreate does nothing until enabled; subclasses turn
	 * it on and off.
	 */
	protected void enableOrientationListener(boolean flag) {
		Log.d(TAG, "enableOrientationListener: " + flag);
		if (flag) {
			mOrientationEventListener.enable();
		} else {
			mOrientationEventListener.disable();
		}
	}

	/**
	 * Opens the camera for the selected facing and configures focus, fps, recording hint and
	 * preview target. With forSwitching true it reuses the existing m_CameraTexture and only picks
	 * a preview size; otherwise it builds a fresh EGL preview texture and applies the encode
	 * resolution through setResolution. An already open camera throws, which lands in the catch:
	 * openCameraFailed is called and false returned. When no preview texture can be made, the
	 * camera is released but true is still returned.
	 */
	protected boolean openCamera(boolean forSwitching)
	{
		try
		{
			if (m_Camera != null)
			{
				Log.e(TAG, "Camera already");
				throw new RuntimeException("camera already initialized");
			}

			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

			final IAVerStreamer.EnumVideoSource videoSourceType = getVideoSource();
			// Try to find the camera facing the selected video source
			int cameraCount = Camera.getNumberOfCameras();
			// Picks the first camera whose CameraInfo.facing equals the source value; the display
			// orientation is set right after opening because setCameraDisplayOrientation needs
			// both m_Camera and m_usedCameraId.
			for (int camIdx = 0; camIdx < cameraCount; camIdx++)
			{
				Camera.getCameraInfo(camIdx, cameraInfo);
				if (cameraInfo.facing == videoSourceType.toValue())
				{
					m_Camera = Camera.open(camIdx);
					m_usedCameraId = camIdx;
					m_cameraOrientation = setCameraDisplayOrientation();
					break;
				}
			}
			// If not available, preview with the first camera
			if (m_Camera == null)
			{
				// No camera with the requested facing: camera 0 is used instead.
				m_usedCameraId = 0;
				m_Camera = Camera.open(0);
				m_cameraOrientation = setCameraDisplayOrientation();
			}

			// Last fallback to Camera.open() with no index; if that also yields nothing, the id is
			// set to -1 and an exception ends the method through the catch block.
			if (m_Camera == null)
			{
				m_usedCameraId = 0;
				m_Camera = Camera.open();
			}
			if (m_Camera == null)
			{
				m_usedCameraId = -1;
				throw new RuntimeException("Unable to open camera");
			}

			Camera.Parameters parameters = m_Camera.getParameters();

			List<String> supportedFocusModes = parameters.getSupportedFocusModes();
			// Continuous-video focus is chosen only if listed; otherwise the camera keeps its
			// default focus mode.
			if (supportedFocusModes != null && supportedFocusModes.size() > 0)
			{
				for (String focusModeValue : supportedFocusModes)
				{
					if (focusModeValue.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
					{
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
						break;
					}
				}
			}

			// Give the camera a hint that we're recording video. This can have a huge impact on frame rate.
			IAVerStreamer.Size encodeSize = getResolution();
			// The saved encode size drives the preview-size choice below and later the encoder
			// configuration.
			mEncodeResolutionWidth = encodeSize.width;
			mEncodeResolutionHeight = encodeSize.height;
			// Requests a fixed preview range near the saved frame rate, e.g. 30 fps becomes a
			// target of 30000.
			m_CameraPreviewThousandFps = CameraUtils.chooseFixedPreviewFps(parameters, getFrameRate() * 1000);
			Log.d(TAG, "m_CameraPreviewThousandFps: " + m_CameraPreviewThousandFps);
			parameters.setRecordingHint(true);

			// Attach the preview target
			if (forSwitching)
			{
				// switchCamera keeps the EGL objects, so the new camera is attached to the
				// SurfaceTexture that the draw thread is already rendering from.
				m_Camera.setPreviewTexture(m_CameraTexture);
				// Ask camera to choose best resolution by the resolution of encoding
				CameraUtils.choosePreviewSize(parameters, mEncodeResolutionWidth, mEncodeResolutionHeight);
				// Read back to log the preview size choosePreviewSize settled on.
				Camera.Size cs = parameters.getPreviewSize();
				Log.d(TAG, String.format("We choose camera: %dx%d", cs.width, cs.height));
			}
			else
			{
				// preview mode
				if (m_previewMode == IAVerStreamer.EnumPreviewMode.TEXTURE)
				{
					// Needs m_createdSurfaceHolder; null means no surface to draw on yet.
					SurfaceTexture previewTexture = createPreviewTexture();
					if (previewTexture == null)
					{
						Log.w(TAG, "no preview texture, we can't preview");
						m_Camera.release();
						m_Camera = null;
						// Returns true even though the camera was released, so the draw thread
						// does not report an open failure.
						return true;
					}
					m_Camera.setPreviewTexture(previewTexture);
				}
				else
				{
					// SURFACE mode lets the camera render straight into the holder; YV12 is
					// preferred because preparePreviewBuffer accepts only YV12 frames.
					m_Camera.setPreviewDisplay(m_createdSurfaceHolder);
					// use YV12 if the camera supports it
					List<Integer> supportedPreviewFormats = parameters.getSupportedPreviewFormats();
					for (Integer previewFormat : supportedPreviewFormats)
					{
						if (previewFormat == ImageFormat.YV12)
						{
							parameters.setPreviewFormat(previewFormat);

							break;
						}
					}
				}
			}

			// apply camera parameters
			m_Camera.setParameters(parameters);

			// Only a fresh open applies aspect ratio and preview size here; setResolution is
			// passed false so the saved setting is not rewritten, and it only acts once a surface
			// holder exists.
			if (!forSwitching)
			{
				refreshDisplayAspectRatio();
				setResolution(mEncodeResolutionWidth, mEncodeResolutionHeight, false);
			}

			// Called on the thread that invoked openCamera: the draw thread, or the caller of
			// doSetCameraSource during a camera switch.
			openCameraSuccess(m_Camera, videoSourceType);
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			openCameraFailed(ex);
			return false;
		}
	}

	/**
	 * Releases the camera, then the GL objects, with EglCore last because the surfaces and
	 * renderers belong to its context. The draw thread calls this from its finally block, so the
	 * GL objects are released on the thread that created them. Each member is null-checked, so
	 * repeated calls are harmless, and it always returns true.
	 */
	protected boolean closeCamera()
	{
		if (m_Camera != null)
		{
			// Stop relative service
			IAVerStreamer.EnumVideoSource videoSource = getVideoSource();
			// The subclass hook runs while the camera is still open and previewing.
			closeCamera(videoSource);

			// Stop preview
			m_Camera.stopPreview();

			// Clean
			try
			{
				// Detach the preview target before release so the camera stops writing into the
				// texture or holder.
				if (m_previewMode == IAVerStreamer.EnumPreviewMode.TEXTURE)
				{
					m_Camera.setPreviewTexture(null);
				}
				else
				{
					m_Camera.setPreviewDisplay(null);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Release
			m_Camera.release();
			m_Camera = null;
			m_usedCameraId = -1;
		}

		// release window surface
		if (m_CameraTexture != null)
		{
			// The camera texture is released before the EGL core whose texture it wraps.
			m_CameraTexture.release();
			m_CameraTexture = null;
		}
		if (m_DisplaySurface != null)
		{
			m_DisplaySurface.release();
			m_DisplaySurface = null;
		}
		if (m_frameBuffer != null)
		{
			m_frameBuffer.release();
			m_frameBuffer = null;
		}
		if (mBitmapFrameBuffer != null) {
			mBitmapFrameBuffer.release();
			mBitmapFrameBuffer = null;
		}
		if (m_EglCore != null)
		{
			m_EglCore.release();
			m_EglCore = null;
		}
		return true;
	}

	/**
	 * Replaces only the Camera object, leaving the EGL context, renderer and SurfaceTexture alive,
	 * so the draw thread keeps running across the switch.
	 */
	private void switchCamera()
	{
		// camera already
		if (m_Camera != null)
		{
			// Stop preview
			m_Camera.stopPreview();
			// Release
			m_Camera.release();
			m_Camera = null;
			m_usedCameraId = -1;
		}
		// Re-open camera
		if (openCamera(true) && m_Camera != null)
		{
			// Update display aspect ratio
			refreshDisplayAspectRatio();
			// Start preview
			m_Camera.startPreview();
		}
		else
		{
			// Reached when openCamera failed or released the camera; the preview stays stopped.
			Log.e(TAG, "unable to switch camera");
		}
	}

	/**
	 * The source is read from settings on every call, so doSetCameraSource takes effect on the
	 * next open.
	 */
	protected IAVerStreamer.EnumVideoSource getVideoSource() {
		return O110Settings.getInstance(this).getVideoSource();
	}

	/**
	 * A 90 or 270 degree display orientation means the camera's landscape frame is shown rotated,
	 * so width and height are swapped elsewhere.
	 */
	private boolean getIsCameraPortrait() {
		return m_cameraOrientation == 90 || m_cameraOrientation == 270;
	}

	private int setCameraDisplayOrientation() {
		return setCameraDisplayOrientation(mRotation);
	}

	/**
	 * Stores the new rotation so a later reopen uses it, then applies it to the open camera.
	 */
	protected int onCameraOrientationChanged(int rotation) {
		mRotation = rotation;
		return setCameraDisplayOrientation(mRotation);
	}

	/**
	 * Combines the sensor's mounting angle with the display rotation, following the
	 * Camera.setDisplayOrientation formula. Back camera at 90 with ROTATION_90 (90): (90 - 90 +
	 * 360) % 360 = 0. Front camera at 270 with ROTATION_0: (270 + 0) % 360 = 270, then (360 - 270)
	 * % 360 = 90. Returns 0 when no camera is open or a call throws.
	 */
	protected int setCameraDisplayOrientation(int rotation) {
		if (m_Camera == null)
			return 0;

		try {
			int result = 0;
			android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
			Camera.getCameraInfo(m_usedCameraId, info);

			int degrees = 0;
			switch (rotation) {
				case Surface.ROTATION_0:
					degrees = 0;
					break;
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;
				case Surface.ROTATION_270:
					degrees = 270;
					break;

				default:
					degrees = 0;
					break;
			}

			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				result = (info.orientation + degrees) % 360;
				result = (360 - result) % 360;  // compensate the mirror
			} else {  // back-facing
				// Adding 360 keeps the result non-negative, e.g. sensor 0 and 270 degrees gives (0
				// - 270 + 360) % 360 = 90.
				result = (info.orientation - degrees + 360) % 360;
			}
			m_Camera.setDisplayOrientation(result);

			return result;

		}
		catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	private int getIFrameInterval()
	{
		return O110Settings.getInstance(this).getIFrameInterval();
	}

	/**
	 * Device-specific switches from AvtDevice.init; used for the H.264 main-profile choice and the
	 * pause before broadcasting.
	 */
	protected AvtDevice mDeviceInfo;

	/**
	 * Builds the GL pipeline for TEXTURE preview on the calling thread: an EglCore with
	 * FLAG_RECORDABLE, so the same context can later wrap the encoder's input surface, and a
	 * WindowSurface on the holder. That surface is made current before EffectRenderer is created,
	 * since its GL objects need a current context. Returns null without a holder; if a step
	 * throws, it returns whatever m_CameraTexture holds, which may be null.
	 */
	private SurfaceTexture createPreviewTexture()
	{
		if (m_createdSurfaceHolder == null)
		{
			Log.e(TAG, "createPreviewTexture = null");
			return null;
		}
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Read once per texture creation, so a preference change applies on the next preview
		// restart.
		m_bDrawDebugBlock = sharedPreferences.getBoolean("preference_bDrawDebugBlock", false);
		m_EglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);

		// Create EGL layer
		try
		{
			m_DisplaySurface = new WindowSurface(m_EglCore, m_createdSurfaceHolder.getSurface(), false);
			m_DisplaySurface.makeCurrent();

			m_frameBuffer = new EffectRenderer();

			m_frameTextureId = m_frameBuffer.getTextureId();

			// Camera frames land in the renderer's external texture through this SurfaceTexture.
			m_CameraTexture = new SurfaceTexture(m_frameTextureId);
			// Make this the "texture that will be the camera preview texture"
			m_CameraTexture.setOnFrameAvailableListener(mCameraTextureOnFrameAvailableListener);

			// Create bitmap buffer
			if (isEnableLiveEndVideo()) {
				// The ending bitmap renderer uses the display size from the last onSurfaceChanged;
				// onSurfaceChanged resizes it later.
				Bitmap bitmap = getLiveEndBitmap();
				mBitmapFrameBuffer = new EffectRenderer(bitmap, mDisplaySurfaceWidth, mDisplaySurfaceHeight);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Log.e(TAG, "create surface: " + ex.getMessage());
		}
		return m_CameraTexture;
	}

	private boolean isEnableLiveEndVideo() {
		return O110Settings.getInstance(this).isPersonalEndingEnabled();
	}

	/**
	 * Scales the saved ending image down, never up, to fit the display with its aspect kept; no
	 * saved image gives an empty ARGB_8888 bitmap of display size. Example: display 1080x1920 and
	 * image 2160x1080 gives ratio 0.5 and a 1080x540 result.
	 */
	private Bitmap getLiveEndBitmap() {
		Bitmap bitmap = O110Settings.getInstance(getBaseContext()).getPersonalEndingBitmap();
		if (bitmap == null) {
			return Bitmap.createBitmap(mDisplaySurfaceWidth, mDisplaySurfaceHeight, Bitmap.Config.ARGB_8888);
		} else {
			// Width is fitted first, and the ratio is recomputed if the height still overflows:
			// display 1000x500 and image 2000x2000 gives 0.5, height 1000 > 500, so 0.25 and
			// 500x500.
			if (bitmap.getWidth() > mDisplaySurfaceWidth) {
				float ratio = (float) mDisplaySurfaceWidth / bitmap.getWidth();
				if ((int) (bitmap.getHeight() * ratio) > mDisplaySurfaceHeight) {
					ratio = (float) mDisplaySurfaceHeight / bitmap.getHeight();
				}
				return Bitmap.createScaledBitmap(bitmap,
						(int) (bitmap.getWidth() * ratio),
						(int) (bitmap.getHeight() * ratio), false);
			} else if (bitmap.getHeight() > mDisplaySurfaceHeight){
				// Only the height overflows: fit by height, then re-check width the same way.
				float ratio = (float) mDisplaySurfaceHeight / bitmap.getHeight();
				if ((int) (bitmap.getWidth() * ratio) > mDisplaySurfaceWidth) {
					ratio = (float) mDisplaySurfaceWidth / bitmap.getWidth();
				}
				return Bitmap.createScaledBitmap(bitmap,
						(int) (bitmap.getWidth() * ratio),
						(int) (bitmap.getHeight() * ratio), false);
			} else {
				// An image that already fits is returned unscaled.
				return bitmap;
			}
		}
	}

	/**
	 * Ignored while no camera is open; otherwise records the request for the draw thread to apply
	 * on its next frame.
	 */
	protected void setDoFilterType(int filterType) {
		if (m_Camera == null)
			return;
		mFilterType = filterType;
		mIsFilterChange = true;
	}

	protected void setLiveIsEndFlag(boolean isEndFlag) {
		mLiveIsEndFlag = isEndFlag;
	}

	protected boolean getLiveIsEndFlag() {
		return mLiveIsEndFlag;
	}

	protected void setTextureAlphaValue(float textureAlpha) {
		mTextureAlpha = textureAlpha;
	}

	/**
	 * Integer codes accepted by setDoFilterType, each mapped to an EffectRenderer.FilterType in
	 * doFilterChange.
	 */
	private static int FILTER_TYPE_NORMAL = 0;
	private static int FILTER_TYPE_BW = 1;
	private static int FILTER_TYPE_NEGATIVE = 2;
	private static int FILTER_TYPE_EDGE = 3;
	private static int FILTER_TYPE_VINTAGE = 4;
	private static int FILTER_TYPE_SKETCH = 5;
	private static int FILTER_TYPE_SEPIA = 6;
	private static int FILTER_TYPE_SHARPEN = 7;
	private static int FILTER_TYPE_X_RAY = 8;

	/**
	 * An unknown code leaves the current filter in place but still clears the pending flag.
	 */
	private void doFilterChange(int filterType) {
		if (filterType == FILTER_TYPE_NORMAL)
			m_frameBuffer.setFilterType(EffectRenderer.FilterType.NORMAL);
		else if (filterType == FILTER_TYPE_BW)
			m_frameBuffer.setFilterType(EffectRenderer.FilterType.BW);
		else if (filterType == FILTER_TYPE_NEGATIVE)
			m_frameBuffer.setFilterType(EffectRenderer.FilterType.NEGATIVE);
		else if (filterType == FILTER_TYPE_EDGE)
			m_frameBuffer.setFilterType(EffectRenderer.FilterType.EDGE);
		else if (filterType == FILTER_TYPE_VINTAGE)
			m_frameBuffer.setFilterType(EffectRenderer.FilterType.VINTAGE);
		else if (filterType == FILTER_TYPE_SKETCH)
			m_frameBuffer.setFilterType(EffectRenderer.FilterType.SKETCH);
		else if (filterType == FILTER_TYPE_SEPIA)
			m_frameBuffer.setFilterType(EffectRenderer.FilterType.SEPIA);
		else if (filterType == FILTER_TYPE_SHARPEN)
			m_frameBuffer.setFilterType(EffectRenderer.FilterType.SHARPEN);
		else if (filterType == FILTER_TYPE_X_RAY)
			m_frameBuffer.setFilterType(EffectRenderer.FilterType.X_RAY);
		mIsFilterChange = false;
	}

	/**
	 * Records the new size and resizes the ending bitmap renderer. The preview restarts only for a
	 * different holder: stopping the draw thread runs closeCamera in its finally block, and the
	 * new thread reopens the camera and rebuilds EGL on the new surface. The same holder at a new
	 * size only updates the size fields, which drawFrame reads every frame.
	 */
	protected synchronized void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h)
	{
		mDisplaySurfaceWidth = w;
		mDisplaySurfaceHeight = h;
		if (mBitmapFrameBuffer != null) {
			if (isEnableLiveEndVideo()) {
				mBitmapFrameBuffer.resize(mDisplaySurfaceWidth, mDisplaySurfaceHeight);
			}
		}
		// Serialises holder replacement so two concurrent calls cannot both restart the preview.
		synchronized (mUpdateSurfaceHolderLock) {
			if (m_createdSurfaceHolder != surfaceHolder) // only for NEW holder
			{
				// We can not use surface directly ALWAYS, so we need to update the surface and restart
				// the preview after each time surface changed.
				m_createdSurfaceHolder = surfaceHolder;

				// Stop the preview and re-setup the camera
				stopCameraPreview();

				// re-start the preview
				startCameraPreview();
			} else {
				Log.w(TAG, "same SurfaceHolder");
			}
		}
	}

	/**
	 * Stops the draw thread before clearing the holder; afterwards isPreviewSurfaceReady reports
	 * false and createPreviewTexture refuses to run.
	 */
	protected void onSurfaceDestroy()
	{
		stopCameraPreview();
		m_createdSurfaceHolder = null;
	}

	protected boolean isPreviewSurfaceReady()
	{
		return m_createdSurfaceHolder != null;
	}

	/**
	 * True as soon as a draw thread exists, even before the camera has opened or a frame has been
	 * drawn.
	 */
	protected synchronized boolean isPreviewReady() {
		synchronized (m_drawFrameThreadLock) {
			return m_drawFrameThread != null;
		}
	}

	/**
	 * Draws updated SurfaceTexture and related
	 *
	 * @throws AVerThread.ThreadStoppedException
	 */
	private void drawFrame(AVerThread thread) throws AVerThread.ThreadStoppedException {
		// Each call latches the newest camera frame, draws it to the display and, while capturing,
		// to the encoder surface, then sleeps to cap the encoding rate. The early return covers
		// frames signalled after closeCamera released the EGL core.
		if (m_EglCore == null) {
			Log.e(TAG, "Skipping drawFrame after shutdown");
			return;
		}

		// Applied here because filter changes issue GL calls, which must run on this thread.
		if (mIsFilterChange) {
			doFilterChange(mFilterType);
		}

		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		m_DisplaySurface.makeCurrent();

		// Latch the next frame from camera.
		long timestamp = 0;
		// updateTexImage latches the most recent frame only, so frames that piled up are not drawn
		// one by one; the timestamp stays 0 when there is no texture.
		if (m_CameraTexture != null) {
			m_CameraTexture.updateTexImage();
			m_CameraTexture.getTransformMatrix(m_cameraTransformMatrix);
			timestamp = m_CameraTexture.getTimestamp();
		} else {
			Log.w(TAG, "no camera now...");
		}

		// The display viewport uses the surface size; the encoder pass below switches to the
		// encode size.
		int w = mDisplaySurfaceWidth;
		int h = mDisplaySurfaceHeight;
		GLES20.glViewport(0, 0, w, h);
		// draw surface
		m_frameBuffer.setFilterAlpha(1.0f);
		m_frameBuffer.drawTexture(m_frameTextureId, m_cameraTransformMatrix);
		if (m_bDrawDebugBlock)
		{
			drawExtra(m_FrameCount, w, h);
		}
		m_DisplaySurface.swapBuffers();

		// encode the frame
		synchronized (m_EncoderSurfaceLock) {
			// m_EncoderSurfaceLock is held for the whole encoder pass, so stopVideoEncoder or
			// setBitrate cannot release the surface mid-draw; they wait, including during the
			// rate-limit sleep below.
			if (m_bCapturing)
			{
				// The encoder surface is created lazily once the encoder exposes an input surface;
				// that frame only creates the surface and draws nothing into it. The check is
				// repeated under m_VideoEncoderLock because the encoder may be created or torn
				// down concurrently.
				if (m_EncoderSurface == null)
				{
					synchronized (m_VideoEncoderLock)
					{
						if (m_EncoderSurface == null && m_VideoEncoder != null && m_VideoEncoder.getInputSurface() != null)
						{
							m_EncoderSurface = new WindowSurface(m_EglCore, m_VideoEncoder.getInputSurface(), false);
						}
					}
				}
				else
				{
					// A zero timestamp means no frame was latched, so nothing is sent to the
					// encoder for this pass.
					if (timestamp != 0L)
					{
						m_EncoderSurface.makeCurrent();
						// Encoded frames use the encode resolution, which startVideoEncoder may
						// have swapped into portrait order.
						w = mEncodeResolutionWidth;
						h = mEncodeResolutionHeight;
						GLES20.glViewport(0, 0, w, h);

						// Crossfade weights: with mTextureAlpha 0.25 the camera is drawn at 0.75
						// and the ending bitmap at 0.25; at 1.0 only the bitmap remains.
						if (getLiveIsEndFlag() && isEnableLiveEndVideo()) {
							m_frameBuffer.setFilterAlpha(1.0f - mTextureAlpha);
							m_frameBuffer.drawTexture(m_frameTextureId, m_cameraTransformMatrix);
							mBitmapFrameBuffer.setAlpha(mTextureAlpha);
							mBitmapFrameBuffer.draw();
						} else {
							m_frameBuffer.drawTexture(m_frameTextureId, m_cameraTransformMatrix);
						}

						// DEBUG
						if (m_bDrawDebugBlock)
						{
							drawExtra(m_FrameCount, w, h);
						}
						// The camera timestamp in nanoseconds becomes the encoder frame's
						// presentation time.
						m_EncoderSurface.setPresentationTime(timestamp);
						m_EncoderSurface.swapBuffers();
					}
					else
					{
						Log.w(TAG, "no timestamp... use a black screen");
						Log.d(TAG, "  m_previousFrameTime = " + m_previousFrameTime);
						Log.d(TAG, "  m_minFrameIntervalNs = " + m_minFrameIntervalNs);
					}
				}

				// limit the encoding frame rate
				long elapsed = System.nanoTime() - m_previousFrameTime;
				// Caps the encoding rate: at 30 fps m_minFrameIntervalNs is 1e9 / 30.5 ≈
				// 32,786,885 ns, so if 20 ms passed since the last pass the thread waits about
				// 12.8 ms more.
				if (elapsed < m_minFrameIntervalNs)
				{
					long interval = m_minFrameIntervalNs - elapsed;
					thread.waitSignalNano(interval);
				}
				// Taken after the wait, so the next interval is measured from when this frame
				// finished.
				m_previousFrameTime = System.nanoTime();
			} // m_bCapturing
		}

		// Every 30th debug frame starts a new frame group from the current time and count.
		if (AVerLog.isDebugging())
		{
			if (++m_FrameCount % 30 == 0)
			{
				long now = System.nanoTime();
				m_FrameGroupBeginIndex = m_FrameCount;
				m_FrameGroupBeginTime = now;
			}
		}
	}

	/**
	 * Draws some additional things to see if we are still drawing.
	 */
	private void drawExtra(int frameNum, int width, int height)
	{
		// We swap the color every frame.
		switch (frameNum % 3)
		{
			// Cycling red, green and blue each frame shows at a glance whether frames keep
			// arriving.
			case 0:
				GLES20.glClearColor(1, 0, 0, 1); // RED
				break;
			case 1:
				GLES20.glClearColor(0, 1, 0, 1); // GREEN
				break;
			case 2:
				GLES20.glClearColor(0, 0, 1, 1); // BLUE
				break;
		}

		// Just fill a rectangle somewhere.
		int xpos = (int) (width * (frameNum % 100 / 100.0f));
		// The block slides across in a 100-frame cycle and is 1/32 of the surface: frame 250 on
		// 1920x1080 gives xpos 960 and a 60x33 block. ypos = height - rectHeight puts it at the
		// top, since GL's origin is bottom-left.
		int rectWidth = width / 32;
		int rectHeight = height / 32;
		int ypos = height - rectHeight;

		// The scissor test limits glClear to the block, and it is disabled again so later clears
		// cover the whole surface.
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		GLES20.glScissor(xpos, ypos, rectWidth, rectHeight);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
	}

	private void drawBlackBackground(int width, int height)
	{
		// Clears the whole given area to opaque black through the same scissored-clear approach as
		// drawExtra.
		GLES20.glClearColor(0, 0, 0, 1); // black

		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		GLES20.glScissor(0, 0, width, height);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
	}

	/**
	 * start camera preview
	 */
	protected boolean startCameraPreview()
	{
		// Returns false if a draw thread already exists; the new thread opens the camera itself,
		// so a successful return does not mean the camera is open yet.
		synchronized (m_drawFrameThreadLock) {
			if (m_drawFrameThread != null)
			{
				Log.w(TAG, ">>> camera preview is ready, don't start again");
				return false;
			}
			m_drawFrameThread = new AVerThread(mDrawFrameRunnable);
			// NORM_PRIORITY + 4 is 9, just below MAX_PRIORITY, to keep frame drawing ahead of
			// other app threads.
			m_drawFrameThread.setThreadPriority(Thread.NORM_PRIORITY + 4);
			m_drawFrameThread.start();
			return true;
		}
	}

	/**
	 * stop the preview
	 */
	protected boolean stopCameraPreview()
	{
		// Resetting the pending-frame count keeps a later draw thread from drawing for frames
		// signalled to this one.
		synchronized (m_drawFrameThreadLock) {
			if (m_drawFrameThread != null)
			{
				m_drawFrameThread.stop();
				m_drawFrameThread = null;
				m_availableFrameCount = 0;
			}
			return true;
		}
	}

	/**
	 * Works only for the currently selected source and only while its camera is open; otherwise
	 * returns null.
	 */
	protected List<IAVerStreamer.Size> getSupportedResolutions(IAVerStreamer.EnumVideoSource cameraSource)
	{
		if (cameraSource != getVideoSource())
		{
			AVerLog.e("only support to get current camera now");
			return null;
		}
		// camera already
		if (m_Camera != null)
		{
			List<IAVerStreamer.Size> result = new
					LinkedList<>();
			List<Camera.Size> sizes = m_Camera.getParameters().getSupportedPreviewSizes();
			for (int i = 0; i < sizes.size(); i++)
			{
				Camera.Size sz = sizes.get(i);
				result.add(new IAVerStreamer.Size(sz.width, sz.height));
			}
			return result;
		}
		return null;
	}

	protected IAVerStreamer.Size getResolution()
	{
		return O110Settings.getInstance(this).getVideoResolutionSize();
	}

	protected boolean setResolution(IAVerStreamer.Size size) {
		return setResolution(size.width, size.height);
	}

	protected boolean setResolution(int cameraWidth, int cameraHeight)
	{
		return setResolution(cameraWidth, cameraHeight, true);
	}

	/**
	 * The saved setting is written before the streaming check, so a request made during streaming
	 * is persisted but not applied. Applying it needs an open camera and a holder: preview stops,
	 * the chosen size is set, the encode size and display aspect ratio are updated, and preview
	 * restarts. Any exception returns false.
	 */
	protected boolean setResolution(int cameraWidth, int cameraHeight, boolean saveToPreferenceSettings)
	{
		if (saveToPreferenceSettings) {
			final O110Settings summary = O110Settings.getInstance(this);
			summary.setVideoResolution(cameraWidth, cameraHeight);
		}

		if (this.m_bCapturing)
		{
			Log.e(TAG, "unable to set resolution during streaming");
			return false;
		}

		// camera already
		if (m_Camera != null && this.m_createdSurfaceHolder != null)
		{
			try
			{
				Camera.Parameters parameters = m_Camera.getParameters();
				// Ask camera to choose best resolution by the resolution of encoding
				IAVerStreamer.Size cs = CameraUtils.choosePreviewSize(parameters, cameraWidth, cameraHeight);
				Log.d(TAG, String.format("We choose camera: %dx%d", cs.width, cs.height));

				m_Camera.stopPreview();
				m_Camera.setParameters(parameters);
				mEncodeResolutionWidth = cameraWidth;
				mEncodeResolutionHeight = cameraHeight;

				refreshDisplayAspectRatio();

				m_Camera.startPreview();
				return true;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return false;
		}
		AVerLog.e("invalid camera");
		return false;
	}

	/**
	 * Reports the preview size in display orientation: a 1920x1080 preview with orientation 90 is
	 * reported as 1080x1920.
	 */
	private void refreshDisplayAspectRatio() {
		if (m_Camera != null) {
			// Update display aspect ratio
			Camera.Parameters parameters = m_Camera.getParameters();
			Camera.Size sz = parameters.getPreviewSize();
			int cameraPreviewWidth;
			int cameraPreviewHeight;
			if (getIsCameraPortrait()) {
				cameraPreviewHeight = sz.width;
				cameraPreviewWidth = sz.height;
			} else {
				cameraPreviewWidth = sz.width;
				cameraPreviewHeight = sz.height;
			}
			refreshDisplayAspectRatio(cameraPreviewWidth, cameraPreviewHeight);
		}
	}

	private int getFrameRate()
	{
		return O110Settings.getInstance(this).getFrameRate();
	}

	/**
	 * Adding 0.5 keeps a zero rate from dividing by zero and lets the cap sit slightly above the
	 * target: 30 gives 32,786,885 ns (about 30.5 fps), 0 gives 2,000,000,000 ns.
	 */
	private void setFrameRate(int frameRate, boolean saveToPreferenceSettings)
	{
		if (saveToPreferenceSettings)
		{
			O110Settings.getInstance(this).setFrameRate(frameRate);
		}
		m_minFrameIntervalNs = (long) (1e9 / (frameRate + 0.5));
	}

	/**
	 * Tap-to-focus: (wx, wy) is the touch point in a view of size ww x wh. Macro focus is used up
	 * to API 18 and auto focus afterwards. The same 300-unit square is set as the focus and
	 * metering area with weight 1000. Returns true once autoFocus has started; mIsFocusing stays
	 * set until the callback clears it.
	 */
	protected boolean doFocusOnTouch(float wx, float wy, float ww, float wh)
	{
		Camera camera = m_Camera;
		if (camera != null && !mIsFocusing)
		{
			mIsFocusing = true;
			camera.cancelAutoFocus();
			Camera.Parameters params = camera.getParameters();
			if (Build.VERSION.SDK_INT <= 18)
			{
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
			}
			else
			{
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}

			if (params.getMaxNumFocusAreas() > 0)
			{
				Rect focusRect = calculateTapArea(wx, wy, ww, wh);
				List<Camera.Area> focusList = new ArrayList<>();
				Camera.Area focusArea = new Camera.Area(focusRect, 1000);
				focusList.add(focusArea);
				params.setFocusAreas(focusList);
			}

			if (params.getMaxNumMeteringAreas() > 0)
			{
				Rect meteringRect = calculateTapArea(wx, wy, ww, wh);
				List<Camera.Area> meteringList = new ArrayList<>();
				Camera.Area meteringArea = new Camera.Area(meteringRect, 1000);
				meteringList.add(meteringArea);
				params.setMeteringAreas(meteringList);
			}

			try
			{
				camera.setParameters(params);
				camera.autoFocus(mCameraAutoFocusCallback);
				return true;
			}
			catch (Exception ex)
			{
				Log.e(TAG, "focusOnTouch: " + ex.getMessage());
				mIsFocusing = false;
			}
		}
		return false;
	}

	/**
	 * Maps a view point to Camera.Area coordinates, which span -1000..1000 on both axes. A tap at
	 * the centre of a 1080x1920 view gives 0,0, clamped to -150, so the rect is (-150, -150, 150,
	 * 150).
	 */
	private Rect calculateTapArea(float x, float y, float screenWidth, float screenHeight)
	{
		int width = 300;
		int height = 300;
		int left = clamp(Float.valueOf(x / screenWidth * 2000 - 1000).intValue(), width);
		int top = clamp(Float.valueOf(y / screenHeight * 2000 - 1000).intValue(), height);
		return new Rect(left, top, left + width, top + height);
	}

	/**
	 * Returns the area's leading edge so it stays inside -1000..1000: value 900 with size 300
	 * gives 900 + 150 > 1000, so 700 (rect 700..1000); value -900 gives -1000 (rect -1000..-700).
	 */
	private int clamp(int value, int size)
	{
		int half = size / 2;
		if (Math.abs(value) + half > 1000)
		{
			return value > 0 ? 1000 - size : -1000;
		}
		else
		{
			return value - half;
		}
	}

	/**
	 * Requires both an open camera and a surface holder before asking about zoom support.
	 */
	protected boolean doGetCameraSupportZoom()
	{
		if (m_Camera != null && isPreviewSurfaceReady())
		{
			return CameraUtils.supportZoom(m_Camera);
		}
		else
		{
			Log.e(TAG, "camera=null");
			return false;
		}
	}

	/**
	 * Undoes tap-to-focus: prefers continuous video, then continuous picture, and passing null
	 * areas returns focus and metering to the camera's own choice.
	 */
	protected void doCameraAutoFocus()
	{
		Camera camera = m_Camera;
		if (camera != null)
		{
			camera.cancelAutoFocus();
			Camera.Parameters params = camera.getParameters();

			// getSupportedFocusModes is assumed non-null here, unlike in openCamera.
			if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			else if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			else
				Log.w(TAG, "not support auto focus??");

			if (params.getMaxNumFocusAreas() > 0)
			{
				params.setFocusAreas(null);
			}
			if (params.getMaxNumMeteringAreas() > 0)
			{
				params.setMeteringAreas(null);
			}
			try
			{
				camera.setParameters(params);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "reset focus: " + ex.getMessage());
			}
		}
	}

	/**
	 * Runs when autofocus completes; it reports the result with the current camera id, then allows
	 * the next tap-to-focus.
	 */
	private final Camera.AutoFocusCallback mCameraAutoFocusCallback = new Camera.AutoFocusCallback()
			{
				@Override
				public void onAutoFocus(boolean success, Camera camera)
				{
					camera.getParameters();
					onCameraAutoFocusCallback(success, m_usedCameraId);
					mIsFocusing = false;
				}
			};

	protected String doGetCameraFocusMode()
	{
		if (m_Camera != null)
		{
			Camera.Parameters params = m_Camera.getParameters();
			return params.getFocusMode();
		}
		return null;
	}

	protected void doSetCameraZoom(int value)
	{
		if (m_Camera != null)
		{
			Camera.Parameters params = m_Camera.getParameters();
			params.setZoom(value);
			m_Camera.setParameters(params);
		}
	}

	/**
	 * Returns 0 when CameraUtils.supportZoom reports no zoom support.
	 */
	protected int doGetCameraZoom()
	{
		if (CameraUtils.supportZoom(m_Camera))
		{
			return m_Camera.getParameters().getZoom();
		}
		return 0;
	}

	protected int doGetCameraMaxZoom()
	{
		if (CameraUtils.supportZoom(m_Camera))
		{
			return m_Camera.getParameters().getMaxZoom();
		}
		return 0;
	}

	/**
	 * Saves the new source, then applies it. While capturing, m_bCapturing is cleared around
	 * switchCamera so drawFrame skips the encoder pass while the camera changes, and the broadcast
	 * continues afterwards. Otherwise the preview thread is restarted, except for Screen, which
	 * leaves it stopped.
	 */
	protected void doSetCameraSource(int value)
	{
		IAVerStreamer.EnumVideoSource cameraSource = IAVerStreamer.EnumVideoSource.valueOf(value);
		O110Settings.getInstance(this).setVideoSource(cameraSource);
		if (m_bCapturing)
		{
			m_bCapturing = false;
			switchCamera();
			m_bCapturing = true;
		}
		else
		{
			stopCameraPreview();
			if (cameraSource != IAVerStreamer.EnumVideoSource.Screen) // disable camera
			{
				startCameraPreview();
			}
		}
	}

	protected int doGetCameraSource()
	{
		return getVideoSource().toValue();
	}

	/**
	 * Array index equals camera id; facings other than back or front keep the int default 0, and
	 * no cameras gives an empty array.
	 */
	protected int[] doGetCameraList()
	{
		int numberOfCameras = Camera.getNumberOfCameras();
		int result[] = new int[numberOfCameras];
		if (numberOfCameras > 0)
		{
			for (int i = 0; i < numberOfCameras; i++)
			{
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(i, cameraInfo);

				switch (cameraInfo.facing)
				{
					case Camera.CameraInfo.CAMERA_FACING_BACK:
					{
						result[i] = IAVerStreamer.EnumVideoSource.Camera_Facing_Back.toValue();
						break;
					}
					case Camera.CameraInfo.CAMERA_FACING_FRONT:
					{
						result[i] = IAVerStreamer.EnumVideoSource.Camera_Facing_Front.toValue();
						break;
					}
					default:
						break;
				}
			}
		}
		return result;
	}

	/**
	 * Uses torch mode for "on"; parameters are written only when the mode actually changes.
	 * Returns false when no camera is open or the camera reports no flash mode.
	 */
	protected boolean doSetCameraFlashMode(int cameraSourceValue, boolean on)
	{
		if (m_Camera != null)
		{
			Camera.Parameters params = m_Camera.getParameters();
			String flashMode = params.getFlashMode();
			if (flashMode != null)
			{
				if (on)
				{
					if (!flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH))
					{
						params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						m_Camera.setParameters(params);
					}
				}
				else
				{
					if (!flashMode.equals(Camera.Parameters.FLASH_MODE_OFF))
					{
						params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						m_Camera.setParameters(params);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * NOT_SUPPORTED when the supported list lacks FLASH_MODE_ON; otherwise TORCH maps to ON and
	 * OFF to OFF, and any other current mode such as auto also falls through to NOT_SUPPORTED.
	 */
	protected int doGetCameraFlashMode(int cameraSourceValue)
	{
		if (m_Camera != null)
		{
			Camera.Parameters params = m_Camera.getParameters();
			{
				List<String> supportedFlashModes = params.getSupportedFlashModes();
				if (supportedFlashModes != null)
				{
					boolean supportedOnOff = false;
					for (String flashMode : supportedFlashModes)
					{
						supportedOnOff |= flashMode.equals(Camera.Parameters.FLASH_MODE_ON);
					}
					if (!supportedOnOff)
					{
						return IAVerStreamer.EnumLightStatus.NOT_SUPPORTED.value();
					}
				}
			}
			String flashMode = params.getFlashMode();
			if (flashMode != null)
			{
				if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH))
				{
					return IAVerStreamer.EnumLightStatus.ON.value();
				}
				if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF))
				{
					return IAVerStreamer.EnumLightStatus.OFF.value();
				}
			}
		}
		return IAVerStreamer.EnumLightStatus.NOT_SUPPORTED.value();
	}

	private String getStreamUrl()
	{
		return O110Settings.getInstance(this).getStreamUrl();
	}

	/**
	 * The bandwidth-control override wins over the saved bitrate while set.
	 */
	private int getBitrate()
	{
		if (m_videoBitrate != -1)
			return m_videoBitrate;
		return O110Settings.getInstance(this).getVideoBitrate();
	}

	/**
	 * Three callback buffers rotate between the camera and the encoder queue; free() hands each
	 * back to the camera.
	 */
	static private final int CONCURRENT_QUEUE_SIZE = 3;
	private StreamBufferQueue m_previewBufferProvider;

	/**
	 * Buffer path for non-texture encoding, valid only for YV12 previews (Y plane, then V, then
	 * U). Each frame is repacked into the encoder's colour layout. For 1920x1080, ySize is
	 * 2,073,600 and each chroma plane 518,400 bytes. Without a matching format no provider is
	 * created, but buffers and the callback are still installed.
	 */
	private void preparePreviewBuffer(int colorFormat)
	{
		if (m_Camera == null)
		{
			AVerLog.e("Camera is null");
			return;
		}
		Camera camera = this.m_Camera;
		Camera.Parameters parameters = camera.getParameters();
		final int previewFormat = parameters.getPreviewFormat();
		if (previewFormat != ImageFormat.YV12)
		{
			AVerLog.e("error: Preview doesn't support YV12");
			return;
		}

		switch (colorFormat)
		{
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
			{ // just COPY
				// I420 wants Y, U, V; in YV12 U follows V, so the second put copies U from ySize +
				// vSize and the third copies V from ySize.
				m_previewBufferProvider = new StreamBufferQueue()
				{
					final int ySize = mEncodeResolutionWidth * mEncodeResolutionHeight, vSize = ySize >> 2;

					@Override
					protected void fill(byte[] frame, ByteBuffer outbuffer)
					{
						// copy Y, V, U one by one
						outbuffer.put(frame, 0, ySize);
						outbuffer.put(frame, ySize + vSize, vSize);
						outbuffer.put(frame, ySize, vSize);
					}

					@Override
					public void free(byte[] frame)
					{
						// Returning the byte array to the camera lets it be refilled for a later
						// frame.
						m_Camera.addCallbackBuffer(frame);
					}
				};
				break;
			}
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			{
				// NV12 wants Y followed by interleaved chroma pairs; each loop step writes the U
				// byte then the V byte taken from the YV12 planes.
				m_previewBufferProvider = new StreamBufferQueue()
				{
					final int ySize = mEncodeResolutionWidth * mEncodeResolutionHeight, vSize = ySize >> 2;

					@Override
					protected void init()
					{ // Qualcomm encoders need the UV plane aligned to 2048 bytes
						// When SollaLorCodec.hasCodec matches this codec name prefix, the chroma
						// start is pushed forward by width*height mod 2048; 1920x1080 gives
						// 2,073,600 mod 2048 = 1024 bytes of padding.
						if (SollaLorCodec.hasCodec("OMX.qcom.video", true))
						{
							m_padding = mEncodeResolutionWidth * mEncodeResolutionHeight % 2048;
						}
					}

					@Override
					protected void fill(byte[] frame, ByteBuffer outbuffer)
					{
						AVerLog.in();

						// Copy Y
						outbuffer.put(frame, 0, ySize);

						// Padding for 2048
						outbuffer.position(outbuffer.position() + m_padding);

						// Copy V,U to UV
						for (int i = 0; i < vSize; i++)
						{
							outbuffer.put(frame[ySize + vSize + i]);
							outbuffer.put(frame[ySize + i]);
						}

						AVerLog.out();
					}

					@Override
					public void free(byte[] frame)
					{
						m_Camera.addCallbackBuffer(frame);
						AVerLog.out();
					}
				};
				break;
			}
			// The provider is left unset here; the encoder later receives whatever
			// m_previewBufferProvider holds.
			default:
				AVerLog.e("Not supported color format=%d", colorFormat);
		}
		// YV12 uses 12 bits per pixel, so a 1920x1080 frame needs 1920 * 1080 * 12 / 8 = 3,110,400
		// bytes; this assumes the preview size equals the encode size.
		int bufferBytes = mEncodeResolutionWidth * mEncodeResolutionHeight * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8;
		for (int i = 0; i < CONCURRENT_QUEUE_SIZE; i++)
		{
			m_Camera.addCallbackBuffer(new byte[bufferBytes]);
		}
		m_Camera.setPreviewCallbackWithBuffer(
				new Camera.PreviewCallback()
				{
					@Override
					public void onPreviewFrame(byte[] camerayuv, Camera camera)
					{
						AVerLog.in();

						// Camera frames are queued for the encoder; the buffer returns to the
						// camera only through free().
						m_previewBufferProvider.add(camerayuv);
					}
				});
	}

	/*
	 * @return if the operation is successful
	 */
	private boolean startVideoEncoder(AVerThread thread)
	{
		// Configures and starts the H.264 encoder on the encoding thread. TEXTURE mode uses
		// surface input, which drawFrame later wraps in m_EncoderSurface; otherwise YUV buffers
		// come from preparePreviewBuffer. Encoded output and codec config go to
		// m_h264StreamWriter. Returns false only when the EGL core is missing; other exceptions
		// are printed and true is still returned.
		if (!getIsHardwareEncoderVideoEnabled())
			return true;
		// reset frame rate
		int frameRate = getFrameRate();
		// Restores the saved frame rate, undoing any reduction bandwidth control applied to the
		// throttle interval.
		setFrameRate(frameRate, false);

		m_CameraPreviewThousandFps = CameraUtils.chooseFixedPreviewFps(m_Camera.getParameters(), getFrameRate() * 1000);
		try
		{
			synchronized (m_VideoEncoderLock)
			{
				// check Properties
				m_VideoEncoder = new SollaLorCodec(m_basePts);
				// Portrait orientation swaps the encode size into portrait order, e.g. 1920x1080
				// becomes 1080x1920; the swapped values persist until openCamera reloads the saved
				// size.
				if (getIsCameraPortrait() && mEncodeResolutionWidth > mEncodeResolutionHeight) {
					int tmp = mEncodeResolutionWidth;
					mEncodeResolutionWidth = mEncodeResolutionHeight;
					mEncodeResolutionHeight = tmp;
				}
				if (m_previewMode == IAVerStreamer.EnumPreviewMode.TEXTURE)
				{
					if (m_EglCore == null)
					{
						Log.e(TAG, "startVideoEncoder: m_EglCore null");
						return false;
					}

					// Up to three attempts, waiting 1000 ms on the thread between failures; after
					// the last failure the code still moves on to start encoding.
					final int maxTries = 3;
					for (int i = 0; i < maxTries; i++)
					{
						if (m_VideoEncoder.setVideoFormat(
								"video/avc",
								mEncodeResolutionWidth,
								mEncodeResolutionHeight,
								getBitrate(),
								m_CameraPreviewThousandFps / 1000,
								getIFrameInterval(),
								MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
								true, mDeviceInfo.shouldUseH264MainProfile()))
						{
							break;
						}
						if (thread != null)
						{
							thread.waitSignal(1000);
						}
						else
						{
							Log.e(TAG, "!!!!!!! null thread");
						}
						AVerLog.w("retry to config video encoder");
					}
				}
				else
				{
					// Tries I420 first, then NV12; colorFormat stays 0 when neither configuration
					// succeeds.
					int colorFormat = 0;
					if (m_previewBufferProvider == null)
					{
						try
						{
							m_VideoEncoder.setVideoFormat("video/avc", mEncodeResolutionWidth, mEncodeResolutionHeight, getBitrate(), m_CameraPreviewThousandFps / 1000, getIFrameInterval(), MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, false, mDeviceInfo.shouldUseH264MainProfile());
							AVerLog.d("Video Encoder used COLOR_FormatYUV420Planar (I420)");
							colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
							Log.w(TAG, "Try I420");
						}
						catch (Exception ex)
						{
							AVerLog.d("Encoder doesn't support I420");
						}
					}

					if (m_previewBufferProvider == null && colorFormat == 0)
					{
						try
						{
							m_VideoEncoder.setVideoFormat("video/avc", mEncodeResolutionWidth, mEncodeResolutionHeight, getBitrate(), m_CameraPreviewThousandFps / 1000, getIFrameInterval(), MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, false, mDeviceInfo.shouldUseH264MainProfile());
							AVerLog.d("Video Encoder used COLOR_FormatYUV420SemiPlanar (NV12)");
							colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
							Log.w(TAG, "Try NV12");
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					Log.d(TAG, String.format("format = %x", colorFormat));
					preparePreviewBuffer(colorFormat);
					m_VideoEncoder.setBufferProvider(m_previewBufferProvider);
				}

				// Each encoded access unit is forwarded to the publisher on the encoder's
				// callback.
				m_VideoEncoder.onSurfaceBuffer.set(new SingleEventHandler.IEvent<SollaLorCodec.SurfaceBuffer>()
				{
					@Override
					public void invoke(Object sender, SollaLorCodec.SurfaceBuffer data)
					{
						m_h264StreamWriter.writeVideo(data.buffer, data.bufferInfo);
					}
				});

				// In debug mode the config bytes are read out for a hex log, and flip() then sets
				// the limit to the bytes read and the position back to 0, so the writer still sees
				// the whole buffer.
				m_VideoEncoder.onCodecConfig.set(new SingleEventHandler.IEvent<SollaLorCodec.SurfaceBuffer>()
				{
					@Override
					public void invoke(Object sender, SollaLorCodec.SurfaceBuffer data)
					{
						if (AVerLog.isDebugging())
						{
							StringBuilder sb = new StringBuilder();
							byte[] cfgbytes = new byte[data.bufferInfo.size];
							data.buffer.get(cfgbytes);
							for (byte a : cfgbytes)
								sb.append(String.format("%02x ", a));
							AVerLog.v("Video CODEC config [%d]= [%s]", data.bufferInfo.size, sb.toString());
							data.buffer.flip();
						}
						m_h264StreamWriter.writeVideo(data.buffer, data.bufferInfo);
					}
				});
				m_VideoEncoder.startEncode();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * Lock order matches drawFrame (encoder-surface lock, then encoder lock). The EGL surface is
	 * released before the encoder stops, so no frame is drawn into a stopped codec. Because
	 * m_videoBitrate is reset here, setBitrate assigns its override only after calling this.
	 */
	private void stopVideoEncoder() {
		synchronized (m_EncoderSurfaceLock) {
			if (m_EncoderSurface != null) {
				// Release the EGLSurface and EGLContext.
				m_EncoderSurface.release();
				m_EncoderSurface = null;
			}
			synchronized (m_VideoEncoderLock) {
				if (m_VideoEncoder != null) {
					m_VideoEncoder.stopEncode();
					m_VideoEncoder.setBufferProvider(null);
					m_VideoEncoder = null;
				}
			}
			// reset bitrate
			m_videoBitrate = -1;
		}
	}

	/**
	 * Stops the encoder, then the publisher, then the buffer path; the preview callback is
	 * detached before the provider stops, so no further frames are queued into it.
	 */
	private void stopVideoCapture() {
		stopVideoEncoder();

		if (m_h264StreamWriter != null) {
			try {
				m_h264StreamWriter.stop();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_h264StreamWriter = null;
		}
		if (m_Camera != null) {
			m_Camera.setPreviewCallbackWithBuffer(null);
		}
		if (m_previewBufferProvider != null) {
			m_previewBufferProvider.stop();
			m_previewBufferProvider = null;
		}
	}

	// Init Audio Recorder
	protected boolean initAudioRecorder(IAVerStreamer.EnumAudioSource source) {
		if (m_audioRecorder == null) {
			m_audioRecorder = new AudioRecorder();
			m_audioRecorder.addFrameListener(m_volumeControl);
			if (!m_audioRecorder.prepareRecorder(source.toValue())) {
				m_audioRecorder = null;
				return true;
			}
		}
		return false;
	}

	/**
	 * Stops any previous capture first. Source None returns false. The AAC encoder gets the same
	 * m_basePts as the video encoder, and the bitrate comes from the override, else settings. Mute
	 * is restored from settings before recording starts.
	 */
	private synchronized boolean startAudioCapture(IAVerStreamer.EnumAudioSource source) {
		stopAudioCapture();

		// check audio device
		if (source == IAVerStreamer.EnumAudioSource.None) {
			Log.e(TAG, "startAudioCapture none");
			return false;
		}
		if (initAudioRecorder(source)) {
			Log.e(TAG, "startAudioCapture initaudio failed");
			return false;
		}

		// Set AAC encoder
		AacEncoder audio = new AacEncoder(m_basePts);
		m_audioRecorder.addFileWriter(audio);

		// Set bitrate
		m_audioRecorder.setBitrate(m_audioBitrate != -1 ? m_audioBitrate : getAudioBitrate());
		m_volumeControl.setMute(O110Settings.getInstance(getBaseContext()).getMicrophoneMute());
		// Start
		startAudioRecorder();
		return true;
	}

	/**
	 * Keeps the recorder object, so startAudioRecorder can resume it after its file writers have
	 * been closed.
	 */
	private synchronized void stopAudioCapture() {
		if (m_audioRecorder != null) {
			m_audioRecorder.stopRecording();
			m_audioRecorder.closeFileWriters();
		}
	}

	protected void startAudioRecorder() {
		if (m_audioRecorder != null && !m_audioRecorder.isRecording())
			m_audioRecorder.startRecording();
	}

	protected void stopAudioRecorder() {
		stopAudioCapture();
	}

	private final VolumeMeter m_volumeControl = new VolumeMeter();

	/**
	 * Clearing before setting keeps repeated calls from stacking level handlers; the saved
	 * adjustment is then applied to the meter and written back to settings.
	 */
	protected void initVolumeControl() {
		m_volumeControl.levelChanged.clean();
		m_volumeControl.levelChanged.set(new SingleEventHandler.IEvent<Integer>() {
			@Override
			public void invoke(Object sender, Integer data) {
				onVolume(data);
			}
		});
		setVolumeAdjustment(getVolumeAdjustment());
	}

	private void setVolumeAdjustment(int dB) {
		O110Settings.getInstance(this).setVolumeAdjustment(dB);
		m_volumeControl.setVolumeDb(dB);
	}

	private int getVolumeAdjustment() {
		return O111Settings.getInstance(getBaseContext()).getVolumeAdjustment();
	}

	protected IAVerStreamer.EnumAudioSource getAudioSource()
	{
		return O111Settings.getInstance(getBaseContext()).getAudioSource();
	}

	/*
	 * Audio bitrate of the audio recorder
	 */

	private int getAudioBitrate() {
		return O110Settings.getInstance(this).getAudioBitrate();
	}

	/**
	 * Synchronized with startAudioCapture/stopAudioCapture; while streaming the capture restarts
	 * so the new m_audioBitrate reaches a fresh AAC encoder.
	 */
	private synchronized void setAudioBitrate(int audioBitrate, boolean saveToPreferenceSettings) {
		m_audioBitrate = audioBitrate;
		if (saveToPreferenceSettings) {
			O111Settings.getInstance(this).setAudioBitrate(audioBitrate);
		}
		if (isLiveStreaming()) {
			// reset audio encoder
			stopAudioCapture();
			startAudioCapture(getAudioSource());
		}
	}

	protected void doSetMicrophoneMute(boolean mute) {
		final O110Settings o110Settings = O110Settings.getInstance(getBaseContext());
		o110Settings.setMicrophoneMute(mute);
		m_volumeControl.setMute(mute);
	}

	protected void doSetVolumeAdjustment(int value) {
		O110Settings.getInstance(this).setVolumeAdjustment(value);
		m_volumeControl.setVolumeDb(value);
	}

	/**
	 * Status is reset to UNKNOWN so the new thread waits for the polling thread to report NORMAL.
	 * While waiting it polls every 100 ms and also shortens the polling thread's interval through
	 * m_pollingStatusInterval, restoring 1000 ms once connected. Dump mode skips the wait. Audio
	 * starts before video.
	 */
	private void startEncodingThread()
	{
		m_rtmpStatus = IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_UNKNOWN.value();
		m_encodingThread = new AVerThread(new AVerThread.AVerRunnable()
		{
			@Override
			public void run(AVerThread thread) throws AVerThread.ThreadStoppedException
			{
				final O110Settings settings = O110Settings.getInstance(getBaseContext());
				boolean dump_mode = settings.getDumpEnabled();
				// in dump mode, don't wait for the RTMP connection
				if (!dump_mode)
				{
					m_pollingStatusInterval = 100;
					while (m_rtmpStatus != IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_NORMAL.value()) {
						thread.waitSignal(m_pollingStatusInterval);
					}
					m_pollingStatusInterval = 1000;
				}
				// start audio
				startAudioCapture(getAudioSource());
				// start video
				startVideoEncoder(thread);
			}
		});
		m_encodingThread.start();
	}

	private void stopEncodingThread() {
		if (m_encodingThread != null) {
			m_encodingThread.stop();
			m_encodingThread = null;
		}
	}

	protected boolean isLiveStreaming() {
		return m_bCapturing;
	}

	/**
	 * Always stops any running broadcast first. GStreamer init failure shows a toast and returns
	 * false. The Screen source returns true without starting capture. m_bCapturing is set before
	 * the encoders exist, so drawFrame starts creating the encoder surface as soon as one appears.
	 * The polling thread starts last, but the encoding thread waits for its status before starting
	 * audio and video.
	 */
	protected synchronized boolean startBroadcast()
	{
		// make sure stopped
		stopBroadcast();

		// Some devices need the previous stream to go away first, so a fixed one-second sleep
		// precedes setup.
		if (mDeviceInfo.shouldPause1sWhenStartBroadcast()) {
			// Wait older stream gone.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// gstreamer init
		try {
			GStreamer.init(this);
		}
		catch (Exception e) {
			AvtToast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(TAG, "Gstreamer init fail");
			return false;
		}

		// Remembered so stopBroadcast also skips teardown for a Screen broadcast.
		m_videoSource = getVideoSource();
		if (m_videoSource == IAVerStreamer.EnumVideoSource.Screen) {
			return true;
		}

		m_bCapturing = true;
		if (getIsHardwareEncoderVideoEnabled()) {
			if (m_h264StreamWriter == null) {
				try {
					final O110Settings summary = O110Settings.getInstance(this);
					m_h264StreamWriter = new StreamPublisher();
					// By-pass settings into writer
					m_h264StreamWriter.setParameter(StreamParameters.ParameterKey.ENUM_PARAMETER_DUMP, summary.getDumpEnabled());
					m_h264StreamWriter.setParameter(StreamParameters.ParameterKey.ENUM_PARAMETER_DUMP_PATH, summary.getDumpPath());
					m_h264StreamWriter.setParameter(StreamParameters.ParameterKey.ENUM_PARAMETER_AUDIO, summary.getAudioSource());
					final IAVerStreamer.Size encodeResolution = summary.getVideoResolutionSize();
					// The publisher receives kbit/s computed with 1024: 4,096,000 bit/s becomes
					// 4000.
					m_h264StreamWriter.startUrl(getStreamUrl(), encodeResolution.width, encodeResolution.height, getBitrate() / 1024, summary.getFrameRate());
				} catch (IOException ex) {
					Log.e(TAG, "IOException: " + ex.getMessage());
					throw new RuntimeException(ex);
				}
			}
			startEncodingThread();
		}
		else {
			// start audio
			startAudioCapture(getAudioSource());
		}

		startPollingStreamingStatusThread();

		return true;
	}

	/**
	 * Teardown runs in reverse dependency order: the encoder thread, polling, audio, then video
	 * and the publisher. The recorder is then restarted without file writers. Calling it when not
	 * capturing does nothing.
	 */
	protected synchronized boolean stopBroadcast()
	{
		if (m_videoSource == IAVerStreamer.EnumVideoSource.Screen) {
			return true;
		}

		if (m_bCapturing) {
			// from Capturing to Ready phase
			m_bCapturing = false;
			// pause video encoder
			stopEncodingThread();
			// pause live thread
			stopPollingStreamingStatusThread();
			// pause Audio recorder
			stopAudioCapture();
			// Clears the bandwidth-control audio override so the next broadcast starts from the
			// saved bitrate.
			m_audioBitrate = -1;
			// stop Video encoder
			stopVideoCapture();
			// start audio recorder
			startAudioRecorder();
		}
		return true;
	}

	private AVerThread m_pollingStreamingStatusThread;
	private final Object m_pollingStreamingStatusThreadLock = new Object();
	/**
	 * 100 ms while the encoding thread waits for a connection, 1000 ms otherwise; both threads
	 * write it.
	 */
	private int m_pollingStatusInterval = 1000;

	/**
	 * Replaces any existing poller and reapplies bandwidth-control limits. Each pass reads RTMP
	 * status, reports changes to onRtmpStatus and, unless the stream is only ready to start,
	 * reports bitrates and feeds buffer fill and average send rate to BandwidthControl when
	 * enabled.
	 */
	protected void startPollingStreamingStatusThread()
	{
		stopPollingStreamingStatusThread();

		setupBandwidthControl();

		Log.d(TAG, "startPollingStreamingStatusThread");
		synchronized (m_pollingStreamingStatusThreadLock) {
			m_pollingStreamingStatusThread = new AVerThread(new AVerThread.AVerRunnable()
			{
				int m_preStatus = IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_UNKNOWN.value();

				@Override
				public void run(AVerThread thread) throws AVerThread.ThreadStoppedException
				{
					m_liveMediaBitrate = 0;
					m_LiveSendingBitrate = 0;

					while (thread.isThreadRunning()) {
						m_rtmpStatus = m_streamWraper.getRtmpStatus();
						Log.d(TAG, "rtmp status = " + m_rtmpStatus);
						if (m_preStatus != m_rtmpStatus) {
							m_preStatus = m_rtmpStatus;
							onRtmpStatus(IAVerStreamer.EnumRtmpStatus.valueOf(m_rtmpStatus));
						}

						// In READY_TO_START the bitrate reporting and the wait below are both
						// skipped, so the status is read again right away.
						if (m_rtmpStatus == IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_READY_TO_START.value()) {
							continue;
						}

						m_liveMediaBitrate = m_streamWraper.getRecvBitrate();
						m_LiveSendingBitrate = m_streamWraper.getSendBitrate();

						// Negative readings are reported as 0.
						double liveMediaBitrate = m_liveMediaBitrate > 0 ? m_liveMediaBitrate : 0.f;
						double liveSendingBitrate = m_LiveSendingBitrate > 0 ? m_LiveSendingBitrate : 0.f;

						onRtmpBitrate(liveMediaBitrate, liveSendingBitrate);

						final int iBufferFreeRate = m_streamWraper.getBufferFreeRate();
						if (AVerLog.isDebugging()) {
							AVerLog.d("In debug RTMP status: %s, recv=%f, send=%f (free:%d)", IAVerStreamer.EnumRtmpStatus.valueOf(m_rtmpStatus).toString(), m_liveMediaBitrate, m_LiveSendingBitrate, iBufferFreeRate);
						}
						// control bitrate if enabled
						if (m_bBandwidthControlEnabled) {
							// BandwidthControl's decisions come back through the handlers set in
							// initBandwidthControl.
							m_BandwidthControl.setBufferFreeRate(iBufferFreeRate);
							m_BandwidthControl.setAverageVideoBitRate(m_streamWraper.getAverageSendBitrate());
						}

						thread.waitSignal(m_pollingStatusInterval);
					}
				}
			});
			m_pollingStreamingStatusThread.start();
		}
	}

	protected void stopPollingStreamingStatusThread()
	{
		synchronized (m_pollingStreamingStatusThreadLock) {
			if (m_pollingStreamingStatusThread != null) {
				m_pollingStreamingStatusThread.stop();
				m_pollingStreamingStatusThread = null;
			}
		}
	}

	// Control dynamic bandwidth settings
	private final BandwidthControl m_BandwidthControl = new BandwidthControl();
	/**
	 * Copied from settings in setupBandwidthControl; the polling thread reads it on each pass.
	 */
	private boolean m_bBandwidthControlEnabled = false;

	/**
	 * The maximum video bitrate comes from getBitrate, so a lowered override from an earlier
	 * broadcast would become the new maximum if still set.
	 */
	private void setupBandwidthControl()
	{
		m_bBandwidthControlEnabled = getBandwidthControlEnabled();

		m_BandwidthControl.setFrameRate(getFrameRate());
		Log.v(TAG, String.format("video bitrate: %d", getBitrate()));
		m_BandwidthControl.setMaxVideoBitRate(getBitrate());
		m_BandwidthControl.setMaxAudioBitRate(getAudioBitrate());

		int policy = O110Settings.getInstance(this).getBandwidthControlPolicy();
		m_BandwidthControl.setPolicy(policy);

		// enable frame rate control
		m_BandwidthControl.setEnableFrameRateControl(true);
	}

	// Init Bandwidth Control
	protected void initBandwidthControl() {
		// Clearing first keeps repeated calls from stacking handlers. Frame-rate changes only
		// alter the drawFrame throttle, video bitrate changes restart the video encoder, audio
		// bitrate changes restart audio capture; Double values are truncated by intValue.
		m_BandwidthControl.onFrameRateChanged.clean();
		m_BandwidthControl.onVideoBitrateChanged.clean();
		m_BandwidthControl.onAudioBitrateChanged.clean();

		m_BandwidthControl.onFrameRateChanged.set(new SingleEventHandler.IEvent<Integer>() {
			@Override
			public void invoke(Object sender, Integer data) {
				setFrameRate(data, false);
			}
		});

		m_BandwidthControl.onVideoBitrateChanged.set(new SingleEventHandler.IEvent<Double>() {
			@Override
			public void invoke(Object sender, Double data) {
				setBitrate(data.intValue(), false);
			}
		});

		m_BandwidthControl.onAudioBitrateChanged.set(new SingleEventHandler.IEvent<Double>() {
			@Override
			public void invoke(Object sender, Double data) {
				setAudioBitrate(data.intValue(), false);
			}
		});
	}

	private boolean getBandwidthControlEnabled()
	{
		return O111Settings.getInstance(this).isDynamicVideoBitrate();
	}

	/**
	 * Acts only while an encoder exists: it stops the encoding thread and encoder, sets the
	 * override after stopVideoEncoder has reset it, and starts a thread that restarts video only,
	 * leaving audio running. m_EncoderSurfaceLock is held so drawFrame cannot use the encoder
	 * surface during the swap.
	 */
	private void setBitrate(int videoBitrate, boolean saveToPreferenceSettings) {
		if (saveToPreferenceSettings) {
			O110Settings.getInstance(this).setVideoBitrate(videoBitrate);
		}
		synchronized (m_EncoderSurfaceLock) {
			if (m_VideoEncoder != null) {
				// reset encoding thread
				stopEncodingThread();
				stopVideoEncoder();
				m_videoBitrate = videoBitrate; // custom bitrate overrides the saved one
				m_encodingThread = new AVerThread(new AVerThread.AVerRunnable() {
					@Override
					public void run(AVerThread thread) {
						startVideoEncoder(thread);
					}
				});
				m_encodingThread.start();
			}
		}
	}

	private boolean getIsHardwareEncoderVideoEnabled() {
		return m_bHardwareEncoderVideoEnabled;
	}

	/**
	 * The subclass hooks run on the thread that triggers them: RTMP status and bitrate on the
	 * polling thread, open success or failure on the thread calling openCamera, autofocus on the
	 * camera callback thread.
	 */
	protected abstract void onCameraAutoFocusCallback(boolean success, int cameraId);

	protected abstract void onRtmpBitrate(double liveMediaBitrate, double liveSendingBitrate);

	protected abstract void openCameraFailed(Exception ex);

	protected abstract void openCameraSuccess(Camera camera, IAVerStreamer.EnumVideoSource videoSourceType);

	/**
	 * Receives sizes already swapped into display orientation by refreshDisplayAspectRatio().
	 */
	protected abstract void refreshDisplayAspectRatio(int cameraPreviewWidth, int cameraPreviewHeight);

	/**
	 * Called from closeCamera() while the camera is still open and previewing.
	 */
	protected abstract void closeCamera(IAVerStreamer.EnumVideoSource videoSourceType);

	protected abstract void onRtmpStatus(IAVerStreamer.EnumRtmpStatus value);

	protected abstract void onVolume(Integer data);

	/**
	 * Converts camera frame callbacks into signals for the draw thread; frames arriving while no
	 * draw thread exists are ignored.
	 */
	private final SurfaceTexture.OnFrameAvailableListener mCameraTextureOnFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener()
	{
		@Override
		public void onFrameAvailable(SurfaceTexture surfaceTexture)
		{
			synchronized (m_drawFrameThreadLock) {
				if (m_drawFrameThread != null)
				{
					m_drawFrameThread.signalAll(new Runnable()
					{
						@Override
						public void run()
						{
							m_availableFrameCount++;
						}
					}); // Add one more frame available
				}
			}
		}
	};

	/**
	 * Only onSurfaceChanged takes this lock, to serialise holder replacement.
	 */
	private final Object mUpdateSurfaceHolderLock = new Object();
	/**
	 * Body of the draw thread. The camera is opened here, so the EGL context made current in
	 * createPreviewTexture belongs to this thread, which every later GL call in drawFrame needs.
	 * The wait condition holds until at least one frame is pending and consumes one count per
	 * pass.
	 */
	private final AVerThread.AVerRunnable mDrawFrameRunnable = new AVerThread.AVerRunnable()
	{
		final AVerThread.ICondition condition = new AVerThread.ICondition()
		{
			@Override
			public boolean canLeaveWaiting()
			{
				return m_availableFrameCount > 0;
			}

			@Override
			public void signaledAction()
			{
				m_availableFrameCount--;
			}
		};

		@Override
		public void run(AVerThread thread)
		{
			try
			{
				if (!openCamera(false))
				{
					throw new Exception("camera open failed");
				}
				// In SURFACE mode the camera renders directly, so the thread only waits until it
				// is stopped.
				if (m_previewMode == IAVerStreamer.EnumPreviewMode.SURFACE)
				{
					thread.waitSignal();
				}
				else
				{
					m_FrameCount = 0;
					m_FrameGroupBeginIndex = 0;
					m_FrameGroupBeginTime = System.nanoTime();

					while (thread.isThreadRunning())
					{
						thread.waitCondition(condition);
						{
							try
							{
								// An exception from one frame is printed and the loop goes on to
								// wait for the next.
								drawFrame(thread);
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "mDrawFrameRunnable: " + ex.getMessage());
			}
			finally
			{
				// Runs on every exit, so the camera and GL objects are released on the same thread
				// that created them.
				closeCamera();
			}
		}
	};

	/**
	 * Guards m_drawFrameThread; the frame-available listener also takes it, so it never signals a
	 * thread that is being replaced.
	 */
	private final Object m_drawFrameThreadLock = new Object();
	private final Object m_EncoderSurfaceLock = new Object();
	/**
	 * Base timestamp given to both the video and the AAC encoder so their timestamps share one
	 * origin.
	 */
	private long	m_basePts				= 0;
}
