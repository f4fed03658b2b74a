/*
 * Previews the camera on a dedicated draw thread and, while broadcasting, sends the same frames to
 * a hardware H.264 encoder whose output, with AAC audio, goes to a StreamPublisher for the saved
 * URL. The SurfaceTexture frame callback signals the draw thread, which renders through EGL to the
 * SurfaceView and, once the encoder has an input surface, to that surface as well; below API 18
 * the camera draws to the SurfaceHolder and preview buffers feed the encoder. startBroadcast
 * starts the publisher, an encoding thread that waits for a normal RTMP status (unless dumping),
 * and a polling thread that drives bandwidth control. Most state is static and guarded by separate
 * locks; the Screen source hands broadcasting to a service.
 */
package com.sollalor.averstreamerapp;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.grafika.AspectFrameLayout;
import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;
import com.sollalor.audio.AudioRecorder;
import com.sollalor.audio2.VolumeMeter;
import com.sollalor.encoder.AacEncoder;
import com.sollalor.jni.AVerStreamWraper;
import com.sollalor.screenstreamer.R;
import com.sollalor.service.ServiceActivity;
import com.sollalor.stream.StreamBufferQueue;
import com.sollalor.stream.publish.StreamParameters;
import com.sollalor.stream.publish.StreamPublisher;
import com.sollalor.util.AVerLog;
import com.sollalor.util.SollaLorCodec;
import com.sollalor.util.BandwidthControl;
import com.sollalor.util.DeviceManager;
import com.sollalor.util.SingleEventHandler;
import com.sollalor.util.thread.AVerThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import org.freedesktop.gstreamer.GStreamer;

/**
 * Base activity that previews the camera and streams it (or the screen) over RTMP.
 */
public abstract class AbstractStreamerActivity extends ServiceActivity implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback,
    IAVerStreamer, View.OnClickListener{

  // Loading library should happen before calling an native method.
  static {
    // Both native libraries load once per class load, so every instance can use the GStreamer and
    // stream wrapper natives.
    System.loadLibrary("gstreamer_android");
    System.loadLibrary("AVerStreammingApp");
  }

  private static final boolean DEBUG = false;
  /**
   * Source of RTMP status, bitrates and buffer free rate, read by the polling thread and by
   * getStreamingStatus.
   */
  private final AVerStreamWraper m_streamWraper = new AVerStreamWraper();
  private AVerThread m_pollingStreamingStatusThread;
  private final Object m_pollingStreamingStatusThreadLock = new Object();
  /**
   * Wait time in milliseconds between polls; startEncodingThread lowers it to 100 while waiting
   * for RTMP and puts it back to 1000, which also speeds up the polling thread, since both wait on
   * this value.
   */
  private int m_pollingStatusInterval = 1000;

  /**
   * Zero until setFrameRate runs, so drawFrame does not throttle before the encoder is started.
   */
  private long m_minFrameIntervalNs = 0;
  /**
   * Time of the last frame handed on while capturing; only drawFrame reads and writes it.
   */
  private long m_previousFrameTime = 0;

  /**
   * Receives buffer free rate and average bitrate from the polling thread and calls back into
   * setFrameRate, setBitrate and setAudioBitrate with immediate set to false.
   */
  private final BandwidthControl m_BandwidthControl = new BandwidthControl();
  private boolean m_bBandwidthControlEnabled = false;
  protected static String m_url;
  private double m_liveMediaBitrate;
  private double m_LiveSendingBitrate;

  /**
   * Frame counter for the debug block colour and position and for FPS logging, reset each time the
   * draw thread starts in texture mode.
   */
  private static int m_FrameCount = 0;
  private static long m_FrameGroupBeginIndex = 0;
  private static long m_FrameGroupBeginTime;

  /**
   * Reused by drawFrame for every frame, so it is only touched on the draw thread.
   */
  private static final float[] m_cameraTransformMatrix = new float[16];

  /**
   * Opened and released on the draw thread by openCamera and closeCamera; other methods check it
   * for null before use.
   */
  protected static Camera m_Camera;
  private static int m_usedCameraId;
  /**
   * Preview frame rate in thousandths of a frame per second as picked by CameraUtils, e.g. 30000
   * for 30 fps; the encoder gets this divided by 1000.
   */
  private static int m_CameraPreviewThousandFps;
  /**
   * The holder currently on screen, set by surfaceChanged and cleared by surfaceDestroyed; a
   * non-null value is what allows the preview to start.
   */
  private static SurfaceHolder m_createdSurfaceHolder;
  private static int m_cameraOrientation;

  /**
   * Set to the most recently created activity in onCreate and returned by getInstance.
   */
  private static AbstractStreamerActivity s_instance;

  private OrientationEventListener m_orientationEventListener = null;

  // manages the preview
  private static EglCore m_EglCore;
  /**
   * EGL objects below are created by createPreviewTexture and released by closeCamera, both on the
   * draw thread, which keeps the GL context on one thread.
   */
  private static FullFrameRect m_frameBuffer;
  private static WindowSurface m_DisplaySurface;
  private static WindowSurface m_EncoderSurface;
  private static SurfaceTexture m_CameraTexture;
  private static int m_frameTextureId;
  private static SollaLorCodec m_VideoEncoder;
  private StreamBufferQueue m_previewBufferProvider;
  /**
   * At most one draw thread exists; creation, stopping and frame signalling all take
   * m_drawFrameThreadLock.
   */
  private static AVerThread m_drawFrameThread;
  private static final Object m_drawFrameThreadLock = new Object();
  /**
   * Count of camera frames not yet drawn: incremented inside signalAll from onFrameAvailable and
   * decremented by the draw thread's condition each time it wakes.
   */
  private static int m_availableFrameCount = 0;

  /**
   * Handed to the service base class by getMessageHandler; it only logs incoming messages.
   */
  private final static Handler m_screenRecordHandler = new Handler() {
    @Override
    public void handleMessage(Message msg){
      AVerLog.d("+, msg =" + msg);
    }
  };

  private static StreamPublisher m_h264StreamWriter;
  /**
   * Volatile because the draw thread reads it on every frame while the UI and callbacks change it.
   */
  private static volatile boolean m_bCapturing = false;
  /**
   * Loaded from the default shared preferences each time the preview texture is created.
   */
  private static volatile boolean m_bDrawDebugBlock = false;
  protected SurfaceView displaySurfaceView;

  /**
   * Guards m_EncoderSurface and the encoder restart in setBitrate; drawFrame and stopVideoEncoder
   * take it before m_VideoEncoderLock, in that order.
   */
  private static final Object m_EncoderSurfaceLock = new Object();
  private AspectFrameLayout aspectFrameLayout;

  /**
   * Tracks the source of the running broadcast; stopBroadcast and onPause use it to tell a screen
   * service from camera capture.
   */
  private static EnumVideoSource m_videoSource   = EnumVideoSource.Camera_Facing_Back;
  protected static EnumAudioSource m_audioSource   = EnumAudioSource.Mic;
  /**
   * -1 means use the saved setting; bandwidth control stores a lower live value here without
   * changing the saved one.
   */
  private static int        m_videoBitrate = -1;
  private static int        m_audioBitrate = -1;
  /**
   * Not read in this class; getIFrameInterval reads the saved setting instead.
   */
  protected static int  m_iFrameInterval = 2;
  /**
   * Encoder and preview size; startVideoEncoder swaps the two values when the camera is rotated to
   * portrait.
   */
  private static int        m_width = 1920;
  private static int        m_height = 1080;
  protected static boolean      m_lightStatus = false;
  private static boolean    m_bHardwareEncoderVideoEnabled = true;
  private static boolean    m_bHardwareEncoderAudioEnabled = true;

  /**
   * Created once by initAudioRecorder and kept while it succeeds; broadcasts attach an AacEncoder
   * to it and detach writers on stop.
   */
  private static AudioRecorder m_audioRecorder;

  /**
   * Last RTMP status read by the polling thread; the encoding thread spins on it until it reads
   * normal.
   */
  private int m_rtmpStatus;
  /**
   * Timestamp origin shared by the video codec and each AAC encoder, set only once per process
   * because the field is static.
   */
  private static long m_basePts = 0;

  private AVerThread m_encodingThread;
  /**
   * Static so it outlives activity instances; its level handler is reset in initVolumeControl for
   * each new instance.
   */
  private final static VolumeMeter m_volumeControl = new VolumeMeter();

  /**
   * TEXTURE draws camera frames through EGL; SURFACE lets the camera draw to the SurfaceHolder and
   * feeds the encoder from byte buffers.
   */
  private EnumPreviewMode m_previewMode = EnumPreviewMode.TEXTURE;

  /*************************************************************************************/
  // Initialization of activity and this object

  @Override
  protected void onCreate(Bundle savedInstanceState){
    // Picks the preview mode by API level, since 18 and above get the EGL path, then installs the
    // orientation listener and wires bandwidth, volume and audio before any surface exists.
    super.onCreate(savedInstanceState);
    s_instance = this;
    if (Build.VERSION.SDK_INT >= 18) {
      m_previewMode = EnumPreviewMode.TEXTURE;
    }
    else {
      m_previewMode = EnumPreviewMode.SURFACE;
    }

    m_orientationEventListener = new OrientationEventListener(this) {
      private int previousRotation = -1;

      @Override
      public void onOrientationChanged(int orientation) {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        if (rotation != previousRotation) {
          // need to update camera display orientation
          m_cameraOrientation = setCameraDisplayOrientation(rotation);
          AVerLog.d("need to change camera orientation, orientation=%d", m_cameraOrientation);
        }
        previousRotation = rotation;
      }
    };

    // Only the first instance sets the base time, so audio and video timestamps from later
    // instances stay on the same origin.
    if (m_basePts == 0) {
      m_basePts = System.nanoTime();
    }

    initBandwidthControl();

    initVolumeControl();
    initAudioRecorder(getAudioSource());
  }

  /**
   * The preview restarts here only if a surface is already present and no draw thread runs;
   * otherwise surfaceChanged will start it.
   */
  @Override
  synchronized protected void onResume() {
    AVerLog.in();
    super.onResume();

    m_orientationEventListener.enable();

    if (m_createdSurfaceHolder != null && isPreviewReady() == false) {
      startCameraPreview();
      refreshUI();
    }

    if (m_audioRecorder != null) {
      m_audioRecorder.startRecording();
    }

    refreshUI();
    AVerLog.out();
  }

  /**
   * Camera broadcasts are stopped fully when the activity is paused, while a screen broadcast
   * keeps running in its service; m_audioBitrate is reset so the next start reads the saved
   * setting.
   */
  @Override
  synchronized protected void onPause() {
    AVerLog.in();
    super.onPause();

    m_orientationEventListener.disable();

    if (m_videoSource != EnumVideoSource.Screen) {
      m_bCapturing = false;
      stopEncodingThread();

      stopPollingStreamingStatusThread();
      stopAudioCapture();
      m_audioBitrate = -1;
      stopVideoCapture();
      stopCameraPreview();
    }

    AVerLog.out();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig){
    super.onConfigurationChanged(newConfig);
    AVerLog.i("orientation=%d", newConfig.orientation);
    if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
      AVerLog.d("landscape");
    }
    else {
      AVerLog.d("portrait");
    }
  }

  /*************************************************************************************/
  // Preview Control

  @Override
  public boolean startCameraPreview(){
    // Any previous draw thread is stopped first, so the check under the lock only fails if another
    // caller created a thread in between.
    stopCameraPreview();

    synchronized (m_drawFrameThreadLock) {
      if (m_drawFrameThread != null) {
        return false;
      }

      m_drawFrameThread = new AVerThread(new AVerThread.AVerRunnable() {

        // The thread blocks until at least one frame is pending and takes one frame off the
        // counter each time it leaves the wait.
        final AVerThread.ICondition condition = new AVerThread.ICondition() {
          @Override
          public boolean canLeaveWaiting() {
            return m_availableFrameCount > 0;
          }

          @Override
          public void signaledAction() {
            m_availableFrameCount--;
          }
        };

        @Override
        public void run(AVerThread thread) throws AVerThread.ThreadStoppedException {
          try {
            // The camera opens on this thread so the EGL context made in createPreviewTexture
            // belongs to the thread that draws.
            openCamera();

            if (m_previewMode == EnumPreviewMode.SURFACE) {
              // Frames of the SurfaceHolder are not drawn here; idle until the thread stops.
              thread.waitSignal();
            }
            else {
              m_FrameCount = 0;
              m_FrameGroupBeginIndex = 0;
              m_FrameGroupBeginTime = System.nanoTime();
              while (thread.isThreadRunning()) {
                thread.waitCondition(condition);
                try {
                  // A failing frame is logged and drawing continues, so one bad frame does not end
                  // the preview.
                  drawFrame(thread);
                }
                catch (Exception e) {
                  e.printStackTrace();
                }
              }
            }
          }
          finally {
            // Runs when the thread is stopped or fails, so the camera and GL objects are always
            // released by the thread that made them.
            closeCamera();
            AVerLog.i("Camera preview is closed.");
          }
        }
      });
      m_drawFrameThread.setThreadPriority(Thread.MAX_PRIORITY - 1);
      m_drawFrameThread.start();

      return true;
    }
  }

  /**
   * Resets the frame counter with the thread, so frames signalled to the old thread are not drawn
   * by a new one.
   */
  @Override
  public boolean stopCameraPreview(){
    synchronized (m_drawFrameThreadLock) {
      if (m_drawFrameThread != null) {
        m_drawFrameThread.stop();
        m_drawFrameThread = null;
        m_availableFrameCount = 0;
      }

      return true;
    }
  }

  /*************************************************************************************/
  // Start Broadcast

  @Override
  synchronized public boolean startBroadcast(){
    // Clears any earlier broadcast first, which makes repeated starts restart rather than stack.
    stopBroadcast();

    // ASUS Z00 series: wait one second before starting.
    if (Build.MODEL.startsWith("ASUS_Z00") || Build.MODEL.equals("Z00D")) {
      try {
        Thread.sleep(1000);
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    try {
      // Failure here aborts the start with a toast and leaves capture off.
      GStreamer.init(this);
    }
    catch (Exception e) {
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
      AVerLog.e("Gstreamer init fail");
      return false;
    }

    // The source is read from settings at start and kept in m_videoSource for stopBroadcast and
    // onPause.
    m_videoSource = getVideoSource();

    DeviceManager.setSpeakerOn(this.getApplicationContext(), true);

    // A screen broadcast is handed to the service; onServiceStarted later sets m_bCapturing.
    if (m_videoSource == EnumVideoSource.Screen) {
      startService();

      return true;
    }

    m_bCapturing = true;

    // To keep the screen turned on.
    runOnUiThread(new Runnable() {
      @Override
      public void run(){
        AVerLog.d("keep screen on");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });

    if (getIsHardwareEncoderVideoEnabled()) {
      // The publisher is reused if one exists; otherwise it gets dump options, audio source, size
      // and frame rate, and the bitrate in Kbit, e.g. 2097152 bps becomes 2048.
      if (m_h264StreamWriter == null) {
        try {
          O110Settings settings = O110Settings.getInstance(AbstractStreamerActivity.this);
          m_h264StreamWriter = new StreamPublisher();
          m_h264StreamWriter.setParameter(StreamParameters.ParameterKey.ENUM_PARAMETER_DUMP, settings.getDumpEnabled());
          m_h264StreamWriter.setParameter(StreamParameters.ParameterKey.ENUM_PARAMETER_DUMP_PATH, settings.getDumpPath());
          m_h264StreamWriter.setParameter(StreamParameters.ParameterKey.ENUM_PARAMETER_AUDIO, settings.getAudioSource());

          final IAVerStreamer.Size videoResolutionSize = settings.getVideoResolutionSize();
          //start to publish stream.
          m_h264StreamWriter.startUrl(getStreamUrl(), videoResolutionSize.width, videoResolutionSize.height, getBitrate() / 1024,
              settings.getFrameRate());
        }
        catch (IOException e) {
          // An IOException from the publisher is rethrown unchecked, so startBroadcast does not
          // return false for it.
          throw new RuntimeException(e);
        }
      }
      startEncodingThread();
    }
    else {
      // Without the hardware encoder only audio capture is started.
      startAudioCapture(getAudioSource());
    }
    startPollingStreamingStatusThread();
    return true;
  }

  /**
   * A screen broadcast ends by stopping the service; camera capture is torn down only if it was
   * running, though the keep-screen-on flag is always cleared.
   */
  @Override
  synchronized public boolean stopBroadcast(){
    if (m_videoSource == EnumVideoSource.Screen) {
      stopService();
      return true;
    }

    if (m_bCapturing) {
      m_bCapturing = false;

      stopEncodingThread();

      stopPollingStreamingStatusThread();
      stopAudioCapture();
      stopVideoCapture();

      // Recording starts again after capture stops, as in onResume, so the recorder that feeds
      // m_volumeControl keeps running between broadcasts.
      if (m_audioRecorder != null) {
        m_audioRecorder.startRecording();
      }
    }

    runOnUiThread(new Runnable() {
      @Override
      public void run(){
        AVerLog.d("remove keep screen on");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });

    return true;
  }

  /*************************************************************************************/
  // Streaming parameter control

  @Override
  public boolean setVideoSource(EnumVideoSource videoSource){
    // The setting is saved even when the call returns false because capture is running; it takes
    // effect at the next preview or broadcast.
    O110Settings.getInstance(this).setVideoSource(videoSource);

    // close/open current camera and start preview if there is a valid SurfaceHolder
    if (m_bCapturing == false) {
      stopCameraPreview();

      if (videoSource != EnumVideoSource.Screen) {
        startCameraPreview();
      }
    }
    else {
      return false;
    }

    return true;
  }

  /**
   * Saves the source; false only tells the caller that a running capture keeps its current source.
   */
  @Override
  public boolean setAudioSource(EnumAudioSource audioSource){
    O110Settings.getInstance(this).setAudioSource(audioSource);
    if (m_bCapturing == true) {
      return false;
    }

    return true;
  }

  @Override
  public void setBitrate(int bps){
    setBitrate(bps, true);
  }

  /**
   * immediate saves the value as the user setting; bandwidth control passes false so the saved
   * maximum stays unchanged. A running encoder is rebuilt on a new thread with the new rate; with
   * no encoder only the log runs.
   */
  private void setBitrate(int bps, boolean immediate){
    if (immediate) {
      O110Settings.getInstance(this).setVideoBitrate(bps);
    }

    AVerLog.d("Set bitrate to %d", bps);

    synchronized (m_EncoderSurfaceLock) {
      if (m_VideoEncoder != null) {
        AVerLog.d("Dynamically change bitrate to %d", bps);
        stopEncodingThread();
        // stopVideoEncoder resets m_videoBitrate to -1, so the new value has to be stored after
        // it, as the next line does.
        stopVideoEncoder();
        m_videoBitrate = bps;
        m_encodingThread = new AVerThread(new AVerThread.AVerRunnable() {
          @Override
          public void run(AVerThread thread){
            startVideoEncoder(thread);
          }
        });
        m_encodingThread.start();
      }
    }
  }

  @Override
  public void setAudioBitrate(int bps){
    setAudioBitrate(bps, true);
  }

  /**
   * m_audioBitrate overrides the saved value in startAudioCapture; while capturing, audio is
   * restarted so the new rate applies at once.
   */
  synchronized private void setAudioBitrate(int bps, boolean immediate){
    m_audioBitrate = bps;
    if (immediate) {
      O110Settings.getInstance(this).setAudioBitrate(bps);
    }

    AVerLog.d("Set audio bitrate to %d", bps);

    if (m_bCapturing) {
      stopAudioCapture();
      startAudioCapture(getAudioSource());
    }
  }

  @Override
  public void setFrameRate(int frameRate){
    setFrameRate(frameRate, true);
  }

  /**
   * Sets the minimum interval between two frames sent to the encoder.
   */
  private void setFrameRate(int frameRate, boolean immediate){
    AVerLog.d("+, frameRate=%d", frameRate);

    if (immediate) {
      O110Settings.getInstance(this).setFrameRate(frameRate);
    }

    // Adding 0.5 keeps the interval just below a whole frame period, e.g. 30 fps gives 1e9 / 30.5
    // = 32786885 ns, and a rate of 0 gives 2 s instead of a division by zero.
    m_minFrameIntervalNs = (long) (1000000000.0 / (frameRate + 0.5));
    AVerLog.d("m_minFrameIntervalNs=%d", m_minFrameIntervalNs);
  }

  @Override
  public void setIFrameInterval(int iframeIntervalSeconds){
    // Only saved; startVideoEncoder reads it the next time the encoder is set up.
    O110Settings.getInstance(this).setIFrameInterval(iframeIntervalSeconds);
  }

  @Override
  public boolean setResolution(Size resolution){
    return setResolution(resolution.width, resolution.height);
  }

  @Override
  public boolean setResolution(int width, int height){
    return setResolution(width, height, true);
  }

  /**
   * Only works while not capturing and with an open camera and surface; the preview is stopped
   * around setParameters, and m_width and m_height take the size CameraUtils chose, which may
   * differ from the one asked for.
   */
  @SuppressWarnings ("deprecation")
  private boolean setResolution(int width, int height, boolean immediate){
    if (immediate) {
      O110Settings.getInstance(this).setVideoResolution(width, height);
    }
    if (m_bCapturing == false) {
      if (null == m_Camera || m_createdSurfaceHolder == null) {
        AVerLog.e("invalid camera");
        return false;
      }

      AVerLog.i("Set resolution = (%d, %d)", width, height);
      try {
        Camera.Parameters params = m_Camera.getParameters();
        final Size previewSize = CameraUtils.choosePreviewSize(params, width, height);
        m_Camera.stopPreview();
        m_Camera.setParameters(params);
        refreshDisplayAspectRatio();
        m_width = previewSize.width;
        m_height = previewSize.height;
        m_Camera.startPreview();
        return true;
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    return false;
  }

  /**
   * Saves the URL; false means a running broadcast keeps its current URL until restarted.
   */
  @Override
  public boolean setStreamUrl(String url){
    O110Settings.getInstance(this).setStreamUrl(url);
    if (m_bCapturing == true) {
      return false;
    }

    return true;
  }

  /**
   * Returns true whenever the camera reports a flash mode, even if it was already in the requested
   * state; onLightStatusChanged fires only on a real change, or with NOT_SUPPORTED when there is
   * no flash mode.
   */
  @SuppressWarnings ("deprecation")
  @Override
  synchronized public boolean setLightStatus(boolean bOn){
    AVerLog.d("[setLightStatus] bOn=" + bOn);

    if (null != m_Camera) {
      try {
        Camera.Parameters params = m_Camera.getParameters();
        String flashMode = params.getFlashMode();
        AVerLog.v("current flashMode=" + flashMode);

        if (flashMode != null) {
          if (bOn) {
            if (false == flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
              params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
              m_Camera.setParameters(params);

              onLightStatusChanged(EnumLightStatus.ON);
            }
          }
          else {
            if (false == flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
              params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
              m_Camera.setParameters(params);

              onLightStatusChanged(EnumLightStatus.OFF);
            }
          }
          return true;
        }
        else {
          AVerLog.w("This camera has no flash light.");
          onLightStatusChanged(EnumLightStatus.NOT_SUPPORTED);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    return false;
  }

  /**
   * Saves the setting and applies it to the shared volume meter at once; startAudioCapture
   * reapplies the saved value.
   */
  @Override
  synchronized public void setMicrophoneMute(boolean mute){
    AVerLog.d("bMute=" + mute);
    O110Settings.getInstance(this).setMicrophoneMute(mute);
    m_volumeControl.setMute(mute);
  }

  /**
   * The setting for enabling/disabling the video hardware encoder.
   */
  @Override
  public void setHardwareEncoderVideoEnabled(boolean bHardwareEncoderEnabled){
    // Only in memory, unlike the other setters; startBroadcast and startVideoEncoder read it.
    m_bHardwareEncoderVideoEnabled = bHardwareEncoderEnabled;
  }

  /**
   * The setting for enabling/disabling the audio hardware encoder.
   */
  @Override
  public void setHardwareEncoderAudioEnabled(boolean bHardwareEncoderEnabled){
    m_bHardwareEncoderAudioEnabled = bHardwareEncoderEnabled;
  }

  /**
   * Saved and applied to the polling loop at once; setupBandwidthControl rereads the saved value
   * at each broadcast start.
   */
  @Override
  public void setBandwidthControlEnabled(boolean enabled){
    O110Settings.getInstance(AbstractStreamerActivity.this).setBandwidthControlEnabled(enabled);
    m_bBandwidthControlEnabled = enabled;
  }

  /**
   * The setting for audio volume decibel adjustment.
   * @param dB adjustment in dB
   */
  protected void setVolumeAdjustment(int dB) {
    O110Settings.getInstance(this).setVolumeAdjustment(dB);
    m_volumeControl.setVolumeDb(dB);
  }
  /*************************************************************************************/
  // Retrievers of the CameraActivity

  @Override
  public EnumVideoSource getVideoSource(){
    return O110Settings.getInstance(this).getVideoSource();
  }

  @Override
  public EnumAudioSource getAudioSource(){
    return O110Settings.getInstance(this).getAudioSource();
  }

  /**
   * A live value from bandwidth control or setBitrate wins over the saved setting while it is not
   * -1.
   */
  @Override
  public int getBitrate(){
    if (m_videoBitrate != -1) {
      return m_videoBitrate;
    }

    return O110Settings.getInstance(this).getVideoBitrate();
  }

  @Override
  public int getAudioBitrate(){
    return O110Settings.getInstance(this).getAudioBitrate();
  }

  @Override
  public int getFrameRate(){
    return O110Settings.getInstance(this).getFrameRate();
  }

  @Override
  public int getIFrameInterval(){
    return O110Settings.getInstance(this).getIFrameInterval();
  }

  @Override
  public Size getResolution(){
    return O110Settings.getInstance(this).getVideoResolutionSize();
  }

  /**
   * Returns null unless the asked-for source is the current one and a camera is open; otherwise
   * lists the preview sizes the camera reports.
   */
  @SuppressWarnings ("deprecation")
  @Override
  public List<Size> getSupportedResolutions(EnumVideoSource videoSource){
    if (videoSource != getVideoSource()) {
      AVerLog.e("only support to get current camera now");
      return null;
    }

    if (null != m_Camera) {
      List<Size> sizeList = new LinkedList<Size>();
      List<Camera.Size> cameraSizeList = m_Camera.getParameters().getSupportedPreviewSizes();
      for (int i = 0; i < cameraSizeList.size(); i++) {
        Camera.Size cameraSize = cameraSizeList.get(i);
        sizeList.add(new Size(cameraSize.width, cameraSize.height));
      }

      return sizeList;
    }

    return null;
  }

  @Override
  public String getStreamUrl(){
    return O110Settings.getInstance(this).getStreamUrl();
  }

  /**
   * Torch support decides the result: no flash modes or no torch gives NOT_SUPPORTED, torch with
   * mode off gives OFF, any other mode ON. With no camera, or on an exception, it returns OFF.
   */
  @SuppressWarnings ("deprecation")
  @Override
  public EnumLightStatus getLightStatus(){
    if (null != m_Camera) {
      try {
        Camera.Parameters params = m_Camera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        String flashMode = params.getFlashMode();

        if (modes == null) {
          return EnumLightStatus.NOT_SUPPORTED;
        }
        else {
          if (modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
              return EnumLightStatus.OFF;
            }
            else {
              return EnumLightStatus.ON;
            }
          }
          else {
            return EnumLightStatus.NOT_SUPPORTED;
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    return EnumLightStatus.OFF;
  }

  @Override
  public boolean getMicrophoneMute(){
    return O110Settings.getInstance(this).getMicrophoneMute();
  }

  /**
   * Maps the native RTMP status to four states: normal is SMOOTH, ready or not started is IDLE,
   * bitrate warning is DROP_FRAME, every other value is CANNOT_STREAM.
   */
  @Override
  public EnumStreamingStatus getStreamingStatus(){
    if (m_streamWraper == null) {
      return EnumStreamingStatus.IDLE;
    }

    EnumRtmpStatus status = EnumRtmpStatus.valueOf(m_streamWraper.getRtmpStatus());
    switch (status){
    case RTMP_STATUS_NORMAL:
      return EnumStreamingStatus.SMOOTH;
    case RTMP_STATUS_READY_TO_START:
    case RTMP_STATUS_TASK_NOT_START:
      return EnumStreamingStatus.IDLE;
    case RTMP_STATUS_NET_BITRATE_WARNING:
      return EnumStreamingStatus.DROP_FRAME;
    default:
      return EnumStreamingStatus.CANNOT_STREAM;
    }
  }

  @Override
  public double getLiveMediaBitrate(){
    return m_liveMediaBitrate;
  }

  @Override
  public double getLiveSendingBitrate(){
    return m_LiveSendingBitrate;
  }

  @Override
  public boolean getIsHardwareEncoderVideoEnabled() {
    return m_bHardwareEncoderVideoEnabled;
  }

  @Override
  public boolean getIsHardwareEncoderAudioEnabled() {
    return m_bHardwareEncoderAudioEnabled;
  }

  @Override
  public boolean getBandwidthControlEnabled() {
    return O110Settings.getInstance(this).getBandwidthControlEnabled();
  }

  /**
   * @return audio volume decibel adjustment (may be negative)
   */
  protected int getVolumeAdjustment() {
    return O110Settings.getInstance(this).getVolumeAdjustment();
  }

  /**
   * @return {@code true} if currently capturing.
   */
  protected boolean getIsCapturing(){
    return m_bCapturing;
  }

  /*************************************************************************************/
  // Camera control implementation

  @Override
  public void onFrameAvailable(SurfaceTexture st){
    // This callback can be called on an arbitrary thread, so we can't call
    // drawFrame() here -- or, indeed, any GL calls.
    // We signal the render thread and let it draw the frame.
    synchronized (m_drawFrameThreadLock) {
      // The counter is raised inside signalAll, so the draw thread's condition sees it; frames
      // arriving while no draw thread exists are ignored.
      if (m_drawFrameThread != null) {
        m_drawFrameThread.signalAll(new Runnable() {
          @Override
          public void run(){
            m_availableFrameCount++;
          }
        });
      }
    }
  }

  /**
   * True while a draw thread exists, which onResume uses to avoid starting a second preview.
   */
  private synchronized boolean isPreviewReady(){
    synchronized (m_drawFrameThreadLock) {
      return m_drawFrameThread != null;
    }
  }

  /**
   * Returns null without a surface holder, and returns whatever texture exists when GL setup
   * throws, so callers may get null or an older texture. The recordable EGL flag lets the same
   * context later draw into the encoder's input surface.
   */
  private SurfaceTexture createPreviewTexture(){
    if (m_createdSurfaceHolder == null) {
      return null;
    }

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AbstractStreamerActivity.this);
    m_bDrawDebugBlock = sp.getBoolean("preference_bDrawDebugBlock", m_bDrawDebugBlock);

    m_EglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
    try {
      // Create an EglSurface for the Surface
      m_DisplaySurface = new WindowSurface(m_EglCore, m_createdSurfaceHolder.getSurface(), false);
      m_DisplaySurface.makeCurrent();

      // Create the Surface for the camera
      m_frameBuffer = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
      m_frameTextureId = m_frameBuffer.createTextureObject();
      m_CameraTexture = new SurfaceTexture(m_frameTextureId);
      m_CameraTexture.setOnFrameAvailableListener(this);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return m_CameraTexture;
  }

  /**
   * Start Video Encoder
   */
  private boolean startVideoEncoder(AVerThread thread){
    // With the hardware encoder off this is a successful no-op.
    if (getIsHardwareEncoderVideoEnabled() == false) {
      return true;
    }

    int bufferColorFormat = 0;

    int frameRate = getFrameRate();
    // Recomputes the throttle interval from the saved frame rate without saving it again.
    setFrameRate(frameRate, false);
    try {
      synchronized (m_VideoEncoderLock) {

        // A new codec is made on each call, sharing the base timestamp with the audio encoder.
        m_VideoEncoder = new SollaLorCodec(m_basePts);

        // Encode in portrait when the camera is rotated.
        if (getIsCameraPortrait() && m_width > m_height) {
          // A portrait camera with landscape size swaps the sides, e.g. 1920x1080 becomes
          // 1080x1920, and the swap persists in m_width and m_height.
          int tempWidth = m_width;
          m_width = m_height;
          m_height = tempWidth;
        }
        if (m_previewMode == EnumPreviewMode.TEXTURE) {
          if (m_EglCore == null)
            return false;

          // In texture mode the codec takes a surface input; configuration is tried up to three
          // times, one second apart, and the loop just ends after the third failure.
          int retryTime = 0;
          while (retryTime < 3) {
            if (m_VideoEncoder.setVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, m_width, m_height, getBitrate(),
                m_CameraPreviewThousandFps / 1000, getIFrameInterval(), MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, true, false))
              break;

            retryTime += 1;
            thread.waitSignal(1000);
            AVerLog.w("retry to config video encoder");
          }
        }
        else {
          // Try I420, then NV12.
          if (m_previewBufferProvider == null) {
            // In buffer mode I420 is tried first, NV12 only if I420 threw; bufferColorFormat stays
            // 0 if both fail.
            try {
              m_VideoEncoder.setVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, m_width, m_height, getBitrate(),
                  m_CameraPreviewThousandFps / 1000, getIFrameInterval(), MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, false, false);
              AVerLog.d("Video Encoder used COLOR_FormatYUV420Planar (I420)");
              bufferColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            }
            catch (Exception e) {
              AVerLog.d("Encoder doesn't support I420");
            }
          }

          if (m_previewBufferProvider == null && bufferColorFormat == 0) {
            try {
              m_VideoEncoder.setVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, m_width, m_height, getBitrate(),
                  m_CameraPreviewThousandFps / 1000, getIFrameInterval(), MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, false, false);
              AVerLog.d("Video Encoder used COLOR_FormatYUV420SemiPlanar (NV12)");
              bufferColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }

          // The chosen format decides how camera YV12 bytes are repacked for the encoder.
          preparePreviewBuffer(bufferColorFormat);
          m_VideoEncoder.setBufferProvider(m_previewBufferProvider);
        }

        // Each encoded frame goes straight to the publisher from the codec's callback.
        m_VideoEncoder.onSurfaceBuffer.set(new SingleEventHandler.IEvent<SollaLorCodec.SurfaceBuffer>() {

          @Override
          public void invoke(Object sender, SollaLorCodec.SurfaceBuffer surfaceBuffer) {
            m_h264StreamWriter.writeVideo(surfaceBuffer.buffer, surfaceBuffer.bufferInfo);
          }
        });

        m_VideoEncoder.onCodecConfig.set(new SingleEventHandler.IEvent<SollaLorCodec.SurfaceBuffer>() {

          @Override
          public void invoke(Object sender, SollaLorCodec.SurfaceBuffer surfaceBuffer) {
            // With debugging on, the config bytes are logged in hex, then flip rewinds the buffer
            // so the publisher still receives all of them.
            if (AVerLog.isDebugging()) {
              StringBuilder sb = new StringBuilder();
              byte[] array = new byte[surfaceBuffer.bufferInfo.size];
              surfaceBuffer.buffer.get(array);
              for (byte b : array)
                sb.append(String.format("%02x ", b));
              AVerLog.v("Video CODEC config [%d]= [%s]", surfaceBuffer.bufferInfo.size, sb.toString());
              surfaceBuffer.buffer.flip();
            }

            m_h264StreamWriter.writeVideo(surfaceBuffer.buffer, surfaceBuffer.bufferInfo);
          }
        });

        // Started under m_VideoEncoderLock, so drawFrame cannot read the input surface of a
        // half-configured codec.
        m_VideoEncoder.startEncode();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return true;
  }

  /**
   * The EGL encoder surface is released before the codec it wraps, under the same lock order as
   * drawFrame, and the live bitrate is cleared so getBitrate falls back to the saved one.
   */
  private void stopVideoEncoder(){
    synchronized (m_EncoderSurfaceLock) {
      if (null != m_EncoderSurface) {
        m_EncoderSurface.release();
        m_EncoderSurface = null;
      }

      synchronized (m_VideoEncoderLock) {
        if (null != m_VideoEncoder) {
          m_VideoEncoder.stopEncode();
          m_VideoEncoder.setBufferProvider(null);
          m_VideoEncoder = null;
        }
      }

      m_videoBitrate = -1;
    }
  }

  /**
   * Stops in order: encoder, then publisher, then the camera preview callback, then the buffer
   * queue, so nothing writes to a stopped consumer.
   */
  private void stopVideoCapture(){
    stopVideoEncoder();
    if (m_h264StreamWriter != null) {
      try {
        m_h264StreamWriter.stop();
      }
      catch (IOException e) {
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

  /**
   * Returns false for the None source or when the recorder cannot be prepared; otherwise a fresh
   * AAC encoder is attached, the live or saved bitrate and mute are applied, and recording starts.
   */
  synchronized private boolean startAudioCapture(EnumAudioSource audioSource){
    stopAudioCapture();

    if (audioSource == EnumAudioSource.None)
      return false;

    if (initAudioRecorder(audioSource))
      return false;

    AacEncoder encoder = new AacEncoder(m_basePts);
    m_audioRecorder.addFileWriter(encoder);

    m_audioRecorder.setBitrate(m_audioBitrate != -1 ? m_audioBitrate : getAudioBitrate());
    m_volumeControl.setMute(getMicrophoneMute());
    m_audioRecorder.startRecording();
    return true;
  }

  /**
   * Init audio recorder.
   *
   * @param audioSource
   * @return true if failed,
   */
  private boolean initAudioRecorder(EnumAudioSource audioSource){
    // An existing recorder is reused without checking its source, so the source only matters at
    // first creation; on failure the field stays null.
    if (m_audioRecorder == null) {
      m_audioRecorder = new AudioRecorder();
      m_audioRecorder.addFrameListener(m_volumeControl);
      if (m_audioRecorder.prepareRecorder(audioSource.toValue()) == false) {
        m_audioRecorder = null;
        AVerLog.e("init AVerRecord fail, source=%d", audioSource);
        return true;
      }
    }

    return false;
  }

  /**
   * Does nothing if no recorder was created; the recorder object itself is kept for later starts.
   */
  synchronized private void stopAudioCapture(){
    if (m_audioRecorder != null) {
      m_audioRecorder.stopRecording();
      m_audioRecorder.closeFileWriters();
    }
  }

  /**
   * Starts audio capture and the video encoder once RTMP is connected (or right away when dumping).
   */
  private void startEncodingThread(){
    // The status is reset so the thread cannot start on a value left from an earlier broadcast.
    m_rtmpStatus = EnumRtmpStatus.RTMP_STATUS_UNKNOWN.value();
    // start audio capture and wait for the status okay.
    m_encodingThread = new AVerThread(new AVerThread.AVerRunnable() {
      @Override
      public void run(AVerThread thread) throws AVerThread.ThreadStoppedException {
        // Dump mode skips the wait, so encoding starts even with no RTMP connection.
        if (O110Settings.getInstance(AbstractStreamerActivity.this).getDumpEnabled() == false) {
          m_pollingStatusInterval = 100;
          // Spins until the polling thread reads a normal status; stopping the thread ends the
          // wait through waitSignal.
          while (m_rtmpStatus != EnumRtmpStatus.RTMP_STATUS_NORMAL.value()) {
            AVerLog.w("RTMP is not connected. status=%s", EnumRtmpStatus.valueOf(m_rtmpStatus).toString());
            thread.waitSignal(m_pollingStatusInterval);
          }
          AVerLog.i("RTMP status=%s", EnumRtmpStatus.valueOf(m_rtmpStatus).toString());
          m_pollingStatusInterval = 1000;
        }

        // Audio starts before video, both after the connection is up.
        startAudioCapture(getAudioSource());
        startVideoEncoder(thread);
      }
    });
    m_encodingThread.start();
  }

  private void stopEncodingThread(){
    if (m_encodingThread != null) {
      m_encodingThread.stop();
      m_encodingThread = null;
    }
  }

  /**
   * Guards creation and teardown of m_VideoEncoder; always taken inside m_EncoderSurfaceLock where
   * both are needed.
   */
  private static final Object m_VideoEncoderLock = new Object();

  /**
   * Runs on the draw thread for each signalled frame: draws to the display, then to the encoder
   * surface while capturing, then throttles to the frame rate. It returns early once closeCamera
   * has released the EGL core.
   */
  private void drawFrame(AVerThread thread) throws AVerThread.ThreadStoppedException{
    if (m_EglCore == null) {
      AVerLog.d("Skipping drawFrame after shutdown");
      return;
    }

    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

    // updateTexImage needs the display context current, and it must run once per signalled frame
    // to take the next camera image.
    m_DisplaySurface.makeCurrent();
    m_CameraTexture.updateTexImage();
    m_CameraTexture.getTransformMatrix(m_cameraTransformMatrix);

    int displayViewWidth = displaySurfaceView.getWidth();
    int displayViewHeight = displaySurfaceView.getHeight();
    // Fill the SurfaceView with it.
    GLES20.glViewport(0, 0, displayViewWidth, displayViewHeight);

    m_frameBuffer.drawFrame(m_frameTextureId, m_cameraTransformMatrix);
    if (m_bDrawDebugBlock) {
      drawExtra(m_FrameCount, displayViewWidth, displayViewHeight);
    }
    m_DisplaySurface.swapBuffers();

    // Draw the frame to the video encoder's surface as well.
    // This will be ignored if we're not actually recording.
    if (m_bCapturing) {
      synchronized (m_EncoderSurfaceLock) {
        // The encoder surface is made lazily on the first frame after the codec exposes its input
        // surface; that frame itself is not encoded.
        if (null == m_EncoderSurface) {
          if (null != m_VideoEncoder) {
            synchronized (m_VideoEncoderLock) {
              // Wait m_VideoEncoder is not null
              if (null == m_EncoderSurface && m_VideoEncoder.getInputSurface() != null) {
                m_EncoderSurface = new WindowSurface(m_EglCore, m_VideoEncoder.getInputSurface(), false);
              }
            }
          }
        }
        else {
          m_EncoderSurface.makeCurrent();
          GLES20.glViewport(0, 0, m_width, m_height);

          m_frameBuffer.drawFrame(m_frameTextureId, m_cameraTransformMatrix);
          if (m_bDrawDebugBlock) {
            drawExtra(m_FrameCount, m_width, m_height);
          }
          // The camera's own frame timestamp becomes the encoder presentation time, so frame
          // timing follows the sensor rather than draw time.
          m_EncoderSurface.setPresentationTime(m_CameraTexture.getTimestamp());
          m_EncoderSurface.swapBuffers();
        }
      }

      // Throttles the draw thread to the configured frame rate while capturing. If the last frame
      // came sooner than m_minFrameIntervalNs, the thread waits out the remainder before it takes
      // the next frame.
      long currentTime = System.nanoTime();
      long frameIntervalNs = currentTime - m_previousFrameTime;
      if (frameIntervalNs < m_minFrameIntervalNs) {
        thread.waitSignalNano(m_minFrameIntervalNs - frameIntervalNs);
      }
      // The time is taken after any wait, so the next interval counts from when this frame was
      // released.
      m_previousFrameTime = System.nanoTime();
    }

    m_FrameCount++;

    if (AVerLog.isDebugging()) {
      if (m_FrameCount % 30 == 0) {
        long frameGroupEndTime = System.nanoTime();
        // FPS over the last group, e.g. 30 frames in 1.0e9 ns logs 30.0.
        double fpsMeasured = (m_FrameCount - m_FrameGroupBeginIndex) * 1000000000.0 / (frameGroupEndTime - m_FrameGroupBeginTime);
        AVerLog.v("FPS=%f", fpsMeasured);
        m_FrameGroupBeginIndex = m_FrameCount;
        m_FrameGroupBeginTime = frameGroupEndTime;
      }
    }

    return;
  }

  /**
   * Draws a small moving colored block at the top of the frame for debugging.
   *
   * @param frameCount
   * @param displayViewWidth
   * @param displayViewHeight
   */
  private void drawExtra(int frameCount, int displayViewWidth, int displayViewHeight){

    // The colour cycles red, green, blue with the frame count, so dropped or repeated frames show
    // in the output.
    switch (frameCount % 3) {
    case 0:
      GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);
      break;
    case 1:
      GLES20.glClearColor(0.0f, 1.0f, 0.0f, 1.0f);
      break;
    case 2:
      GLES20.glClearColor(0.0f, 0.0f, 1.0f, 1.0f);
      break;
    }

    // The block moves left to right every 100 frames; at frame 150 on a 1080x1920 view it sits at
    // x 540, 33 by 60 pixels, with scissor y 1920 - 60 = 1860, near the top because GL counts y
    // from the bottom.
    float ratio = frameCount % 100 / 100.0f;

    int newX = (int) (displayViewWidth * ratio);
    int newY = displayViewHeight / 32;
    int newW = displayViewWidth / 32;

    int newH = displayViewHeight / 32;

    GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
    GLES20.glScissor(newX, displayViewHeight - newY, newW, newH);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
  }

  /**
   * Seeds bandwidth limits before the thread starts, then polls the native wrapper on its own
   * thread until stopped.
   */
  private void startPollingStreamingStatusThread(){
    stopPollingStreamingStatusThread();

    setupBandwidthControl();

    synchronized (m_pollingStreamingStatusThreadLock) {
      m_pollingStreamingStatusThread = new AVerThread(new AVerThread.AVerRunnable() {
        // Starting at UNKNOWN means the first status other than UNKNOWN is reported.
        int m_preStatus = EnumRtmpStatus.RTMP_STATUS_UNKNOWN.value();

        @Override
        public void run(AVerThread thread) throws AVerThread.ThreadStoppedException{
          m_liveMediaBitrate = 0;
          m_LiveSendingBitrate = 0;
          while (thread.isThreadRunning()) {

            // Written here and read by the encoding thread's wait loop.
            m_rtmpStatus = m_streamWraper.getRtmpStatus();
            if (m_preStatus != m_rtmpStatus) {
              m_preStatus = m_rtmpStatus;
              // Status callbacks fire only on change, while bitrate callbacks fire on every poll;
              // both run on this thread, not the UI thread.
              onRtmpStatus(EnumRtmpStatus.valueOf(m_rtmpStatus));
            }

            m_liveMediaBitrate = m_streamWraper.getRecvBitrate();
            m_LiveSendingBitrate = m_streamWraper.getSendBitrate();
            onRtmpBitrate(m_liveMediaBitrate, m_LiveSendingBitrate);

            // The free rate of the sending buffer drives the bandwidth control.
            int bufferFreeRate = m_streamWraper.getBufferFreeRate();
            if (AVerLog.isDebugging()) {
              AVerLog.d("RTMP status: %s, recv=%f, send=%f (free:%d)", EnumRtmpStatus.valueOf(m_rtmpStatus).toString(), m_liveMediaBitrate,
                  m_LiveSendingBitrate, bufferFreeRate);
            }

            // Fed only while enabled; its callbacks lower or raise frame rate and bitrates without
            // saving them.
            if (m_bBandwidthControlEnabled) {
              m_BandwidthControl.setBufferFreeRate(bufferFreeRate);
              m_BandwidthControl.setAverageVideoBitRate(m_streamWraper.getAverageSendBitrate());
            }

            thread.waitSignal(m_pollingStatusInterval);

          }
        }
      });
      m_pollingStreamingStatusThread.start();
    }
  }

  /**
   * Handlers are cleared and then set so each callback calls the non-saving setters of this
   * instance.
   */
  private void initBandwidthControl(){
    m_BandwidthControl.onFrameRateChanged.clean();
    m_BandwidthControl.onVideoBitrateChanged.clean();
    m_BandwidthControl.onAudioBitrateChanged.clean();

    m_BandwidthControl.onFrameRateChanged.set(new SingleEventHandler.IEvent<Integer>() {
      @Override
      public void invoke(Object sender, Integer value){
        setFrameRate(value, false);
      }
    });
    m_BandwidthControl.onVideoBitrateChanged.set(new SingleEventHandler.IEvent<Double>() {
      @Override
      public void invoke(Object sender, Double value){
        setBitrate(value.intValue(), false);
      }
    });
    m_BandwidthControl.onAudioBitrateChanged.set(new SingleEventHandler.IEvent<Double>() {
      @Override
      public void invoke(Object sender, Double value){
        setAudioBitrate(value.intValue(), false);
      }
    });
  }

  /**
   * The meter is static, so its handler is reset to this instance, then the saved dB adjustment is
   * applied.
   */
  private void initVolumeControl() {
    m_volumeControl.levelChanged.clean();
    m_volumeControl.levelChanged.set(new SingleEventHandler.IEvent<Integer>() {
      @Override
      public void invoke(Object sender, Integer val) {
        onVolume(val);
      }
    });
    setVolumeAdjustment(getVolumeAdjustment());
  }

  /**
   * The saved settings become the ceilings, since feedback setters never change the saved values.
   */
  private void setupBandwidthControl(){
    m_bBandwidthControlEnabled = getBandwidthControlEnabled();
    m_BandwidthControl.setFrameRate(getFrameRate());
    m_BandwidthControl.setMaxVideoBitRate(getBitrate());
    m_BandwidthControl.setMaxAudioBitRate(getAudioBitrate());
  }

  /**
   * Safe to call when no thread runs; the lock keeps start and stop from racing on the field.
   */
  private void stopPollingStreamingStatusThread(){
    synchronized (m_pollingStreamingStatusThreadLock) {
      if (m_pollingStreamingStatusThread != null) {
        m_pollingStreamingStatusThread.stop();
        m_pollingStreamingStatusThread = null;
      }
    }
  }

  /*************************************************************************************/
  // Camera status

  @SuppressWarnings ("deprecation")
  private boolean openCamera(){
    // Runs on the draw thread. Any exception is logged and passed to openCameraFailed, and the
    // method returns false.
    try {
      // Open and configure the camera
      AVerLog.d("starting camera preview");

      if (m_Camera != null) {
        throw new RuntimeException("camera already initialized");
      }

      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      EnumVideoSource videoSource = O110Settings.getInstance(this).getVideoSource();
      int numCameras = Camera.getNumberOfCameras();
      // Opens the first camera whose facing value equals the source's value, then falls back to
      // camera 0 and finally to the default open call.
      for (int i = 0; i < numCameras; ++i) {
        Camera.getCameraInfo(i, cameraInfo);
        if (cameraInfo.facing == videoSource.toValue()) {
          m_Camera = Camera.open(i);
          m_usedCameraId = i;
          m_cameraOrientation = setCameraDisplayOrientation();
          break;
        }
      }

      if (m_Camera == null) {
        AVerLog.d("Try to open default");
        m_usedCameraId = 0;
        m_Camera = Camera.open(0);
        m_cameraOrientation = setCameraDisplayOrientation();
      }

      if (m_Camera == null) {
        AVerLog.d("No front-facing camera found; opening default");
        m_Camera = Camera.open();
      }

      if (m_Camera == null) {
        throw new RuntimeException("Unable to open camera");
      }

      Camera.Parameters params = m_Camera.getParameters();
      // Camera 對不同 device 會支援不同的 parameter list，所以在設定前需要確認目前這台
      // Camera 有沒有提供這項功能，把好壞的判斷的行為交給 Camera 執行。
      List<String> modes = params.getSupportedFocusModes();
      // Continuous video focus is chosen only if listed; otherwise the camera's default focus mode
      // stays.
      if (modes.size() > 0) {
        for (String mode : modes) {
          AVerLog.i("focusMode = " + mode);
          if (mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            AVerLog.i("set focusMode to " + mode);
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            break;
          }
        }
      }

      // These callbacks run here on the draw thread, not on the UI thread.
      onLightStatusChanged(getLightStatus());

      onSupportedResolutionChanged(getSupportedResolutions(videoSource));

      Size nowSize = getResolution();
      m_width = nowSize.width;
      m_height = nowSize.height;
      // The saved frame rate in thousandths, e.g. 30 becomes 30000, is matched to a fixed preview
      // range.
      m_CameraPreviewThousandFps = CameraUtils.chooseFixedPreviewFps(params, getFrameRate() * 1000);

      params.setRecordingHint(true);

      // In surface mode the camera draws to the holder directly, and YV12 is chosen when listed,
      // because preparePreviewBuffer only accepts YV12.
      if (m_previewMode != EnumPreviewMode.TEXTURE) {
        m_Camera.setPreviewDisplay(m_createdSurfaceHolder);
        AVerLog.d("Current PreviewFormat=%d", params.getPreviewFormat());
        for (Integer item : params.getSupportedPreviewFormats()) {
          AVerLog.d("SupportedPreviewFormats=%d", item);
          if (item == ImageFormat.YV12) {
            AVerLog.d("Set preview format to YV12");
            params.setPreviewFormat(item);
            break;
          }
        }
      }
      else {
        // In texture mode the camera renders into the EGL texture that drawFrame samples.
        SurfaceTexture surfaceTexture = createPreviewTexture();

        m_Camera.setPreviewTexture(surfaceTexture);
      }

      m_Camera.setParameters(params);

      refreshDisplayAspectRatio();
      // Applies the saved size without saving it again; m_width and m_height then hold the size
      // CameraUtils chose.
      setResolution(m_width, m_height, false);

      Size size = new Size(m_width, m_height);
      chooseBestFitVideoBitRate(size);

      return true;
    }
    catch (Exception e) {
      e.printStackTrace();
      openCameraFailed(e);
    }

    return false;
  }

  /**
   * Repacks each YV12 preview frame into the encoder's colour format; it gives up when the camera
   * preview format is not YV12.
   */
  private void preparePreviewBuffer(final int format){
    if (m_Camera == null) {
      AVerLog.e("Camera is null");
      return;
    }

    AVerLog.d("m_Camera.getParameters().getPreviewFormat() =%d", m_Camera.getParameters().getPreviewFormat());
    if (m_Camera.getParameters().getPreviewFormat() != ImageFormat.YV12) {
      AVerLog.e("error: Preview doesn't support YV12");
      return;
    }

    switch (format) {
    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
      m_previewBufferProvider = new StreamBufferQueue() {

        // For 1920x1080, ySize is 2073600 and each chroma plane is 518400 bytes.
        final int ySize = AbstractStreamerActivity.m_width * AbstractStreamerActivity.m_height;
        final int vSize = ySize >> 2;

        @Override
        protected void fill(byte[] data, ByteBuffer buffer) {
          // fill y
          buffer.put(data, 0, ySize);
          // fill V, buffer.position() will increase automatically
          buffer.put(data, ySize + vSize, vSize);
          // YV12 stores V before U while I420 wants U first, so the plane at ySize + vSize is
          // written before the one at ySize.
          buffer.put(data, ySize, vSize);
        }

        @Override
        public void free(byte[] data) {
          // Handing the byte array back to the camera keeps the pool of three preview buffers in
          // use.
          m_Camera.addCallbackBuffer(data);
        }
      };
      break;
    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
      m_previewBufferProvider = new StreamBufferQueue() {

        final int ySize = m_width * m_height;
        final int vSize = ySize >> 2;

        // Qualcomm encoders pad the luma plane to a 2K boundary.
        // If we don't respect it, the chroma data won't be collected from correct position.

        @Override
        protected void init(){
          if (SollaLorCodec.hasCodec("OMX.qcom.video", true)) {
            // For 1920x1080 this gives 2073600 % 2048 = 1024 bytes skipped after the luma plane.
            m_padding = (m_width * m_height) % 2048;
          }
        }

        @SuppressWarnings ("boxing")
        @Override
        protected void fill(byte[] data, ByteBuffer buffer) {
          AVerLog.in();
          buffer.put(data, 0, ySize);
          buffer.position(buffer.position() + m_padding);

          // NV12 interleaves chroma as U then V, so each pair takes one byte from the U plane at
          // ySize + vSize and one from the V plane at ySize.
          for (int i = 0; i < vSize; ++i) {
            buffer.put(data[ySize + vSize + i]);
            buffer.put(data[ySize + i]);
          }

          AVerLog.out();
        }

        @SuppressWarnings ("boxing")
        @Override
        public void free(byte[] data) {
          m_Camera.addCallbackBuffer(data);
          AVerLog.out();
        }
      };
      break;
    default:
      AVerLog.e("Not supported color format=%d", format);
      break;
    }

    // YV12 reports 12 bits per pixel, so 1920x1080 needs 1920 * 1080 * 12 / 8 = 3110400 bytes per
    // buffer.
    int bufferSize = m_width * m_height * ImageFormat.getBitsPerPixel(m_Camera.getParameters().getPreviewFormat()) / 8;
    for (int i = 0; i < 3; ++i) {
      m_Camera.addCallbackBuffer(new byte[bufferSize]);
    }

    // Each preview frame is queued for the encoder; the queue's free returns the array to the
    // camera afterwards.
    m_Camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {

      @SuppressWarnings ("boxing")
      @Override
      public void onPreviewFrame(byte[] data, Camera camera) {
        AVerLog.in();
        m_previewBufferProvider.add(data);
      }
    });
  }

  /**
   * Releases the camera, then the texture and display surface, then the GL program, and the EGL
   * core last, since the others depend on it.
   */
  private boolean closeCamera(){
    if (null != m_Camera) {
      m_Camera.stopPreview();
      m_Camera.release();
      m_Camera = null;
      AVerLog.d("releaseCamera -- done");
    }

    if (m_CameraTexture != null) {
      m_CameraTexture.release();
      m_CameraTexture = null;
    }

    if (m_DisplaySurface != null) {
      m_DisplaySurface.release();
      m_DisplaySurface = null;
    }

    if (m_frameBuffer != null) {
      m_frameBuffer.release(false);
      m_frameBuffer = null;
    }

    if (m_EglCore != null) {
      m_EglCore.release();
      m_EglCore = null;
    }

    return true;
  }

  /**
   * Returns 0 when no camera is open or on error. Example: a back camera mounted at 90 with the
   * display at ROTATION_0 gives (90 - 0 + 360) % 360 = 90.
   */
  @SuppressWarnings ("deprecation")
  private int setCameraDisplayOrientation(int rotation){
    if (m_Camera == null) {
      return 0;
    }

    try {
      Camera.CameraInfo info = new Camera.CameraInfo();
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
      }

      int displayRotation = 0;
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        // Front camera mounted at 270 with ROTATION_0: (270 + 0) % 360 = 270, mirrored to (360 -
        // 270) % 360 = 90.
        displayRotation = (info.orientation + degrees) % 360;
        displayRotation = (360 - displayRotation) % 360; // compensate the mirror
      }
      else { // back-facing
        // Adding 360 keeps the result non-negative before the modulo, e.g. 0 - 270 + 360 = 90.
        displayRotation = (info.orientation - degrees + 360) % 360;
      }

      AVerLog.i("set camera display orientation=%d", displayRotation);
      m_Camera.setDisplayOrientation(displayRotation);
      return displayRotation;
    }
    catch (Exception e) {
      e.printStackTrace();
      return 0;
    }
  }

  /**
   * Reads the current display rotation, so it must run where the activity's window manager is
   * available.
   */
  private int setCameraDisplayOrientation(){
    return setCameraDisplayOrientation(getWindowManager().getDefaultDisplay().getRotation());
  }

  /**
   * 90 or 270 degrees means the preview is turned sideways, so width and height must be swapped
   * for the encoder and the aspect ratio.
   */
  private boolean getIsCameraPortrait(){
    if (m_cameraOrientation == 90 || m_cameraOrientation == 270) {
      return true;
    }
    return false;
  }

  /**
   * Returns the last instance created, which may be null before any onCreate.
   */
  public static AbstractStreamerActivity getInstance(){

    return s_instance;
  }

  /**
   * Subclasses call this after setting their layout; drawFrame and refreshDisplayAspectRatio need
   * both views.
   */
  protected void findViews(){
    aspectFrameLayout = (AspectFrameLayout) findViewById(R.id.continuousCapture_afl);
    displaySurfaceView = (SurfaceView) findViewById(R.id.surfaceview);
  }

  /**
   * Called from lifecycle, surface and service callbacks to redraw controls from the current
   * state.
   */
  protected abstract void refreshUI();

  /**
   * Does nothing unless the resource flag enables it, and reads the preview size on the UI thread.
   */
  private void refreshDisplayAspectRatio(){
    if (!getResources().getBoolean(R.bool.feature_preview_auto_aspect_ratio_adjust)) {
      // Feature is disabled.
      return;
    }

    runOnUiThread(new Runnable() {
      @Override
      public void run(){
        try {
          if (m_Camera == null) {
            return;
          }

          Camera.Size optimalPreviewSize = m_Camera.getParameters().getPreviewSize();

          String info = optimalPreviewSize.width + "x" + optimalPreviewSize.height + " @" + (float) m_CameraPreviewThousandFps
              / (float) 1000 + "fps";
          AVerLog.i("Camera config: " + info);

          // Portrait uses height over width, e.g. 1920x1080 gives 0.5625; landscape gives 1.777.
          if (getIsCameraPortrait()) {
            aspectFrameLayout.setAspectRatio((double) optimalPreviewSize.height / optimalPreviewSize.width);
          }
          else {
            aspectFrameLayout.setAspectRatio((double) optimalPreviewSize.width / optimalPreviewSize.height);
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Callback invoked when the Surface has been created.
   */
  @Override
  public void surfaceCreated(final SurfaceHolder holder) {
    // The preview does not start here; surfaceChanged starts it once the size is known.
    AVerLog.d("surfaceCreated holder=" + holder);
    m_orientationEventListener.enable();
  }

  /**
   * Callback invoked when the Surface has been changed.
   */
  @Override
  synchronized public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
    AVerLog.d("surfaceChanged fmt=" + format + " size=" + width + "x" + height +
        " holder=" + holder);

    // A repeated change on the same holder is ignored, so size changes alone do not restart the
    // preview.
    if (m_createdSurfaceHolder == holder) {
      return;
    }

    m_createdSurfaceHolder = holder;
    startCameraPreview();
    refreshUI();
  }

  /**
   * Callback invoked when the Surface will be destroyed. The camera preview is stopped before
   * the surface goes away.
   */
  @Override
  synchronized public void surfaceDestroyed(SurfaceHolder holder) {
    AVerLog.d("surfaceDestroyed holder=" + holder);

    // The holder is cleared before stopping so onResume will not restart the preview without a
    // surface.
    m_createdSurfaceHolder = null;
    m_orientationEventListener.disable();

    stopCameraPreview();
  }

  @Override
  protected Handler getMessageHandler(){
    return m_screenRecordHandler;
  }

  @Override
  protected void onServiceStarted(){
    // Capture is only marked once the service reports it started.
    m_bCapturing = true;
    refreshUI();

    // This is the first place we know we're working on a screen recording.
    m_videoSource = EnumVideoSource.Screen;
  }

  /**
   * Clears the capturing flag so setters may change settings again.
   */
  @Override
  protected void onServiceStopped(){
    m_bCapturing = false;
    refreshUI();
  }

  @Override
  protected Class<? extends Object> getServiceClass(){
    return null;
  }

  /**
   * Same list as getSupportedResolutions, without the source check; null when no camera is open.
   */
  public List<Size> getCurrentSupportedResolutions(){
    if (null != m_Camera) {
      List<Size> sizeList = new LinkedList<Size>();
      List<Camera.Size> cameraSizeList = m_Camera.getParameters().getSupportedPreviewSizes();
      for (int i = 0; i < cameraSizeList.size(); i++) {
        Camera.Size cameraSize = cameraSizeList.get(i);
        sizeList.add(new Size(cameraSize.width, cameraSize.height));
      }
      return sizeList;
    }
    return null;
  }

  /**
   * Returns null when no camera is open.
   */
  public Camera.Parameters getCurrentCameraParameters(){
    if (null != m_Camera)
      return m_Camera.getParameters();

    return null;
  }

  private void chooseBestFitVideoBitRate(final Size previewSize){
  }

  /**
   * Called from openCamera on the draw thread, with null if the camera cannot list sizes.
   */
  protected abstract void onSupportedResolutionChanged(List<Size> sizeList);

  /**
   * Called from the polling thread only when the status changes.
   */
  protected abstract void onRtmpStatus(EnumRtmpStatus status);

  /**
   * Called from the polling thread on every poll with receive and send rates.
   */
  protected abstract void onRtmpBitrate(double bitrate, double liveBitrate);

  /**
   * Called from setLightStatus and from openCamera, so it may run on the draw thread.
   */
  protected abstract void onLightStatusChanged(EnumLightStatus status);

  /**
   * Called with each level change from the shared volume meter.
   */
  protected abstract void onVolume(int decibel);

  /**
   * Called on the draw thread with the exception that stopped openCamera.
   */
  protected abstract void openCameraFailed(Exception e);
}
