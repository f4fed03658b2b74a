/*
 * Captures the device screen through a MediaProjection virtual display, renders each frame with
 * OpenGL into the input surface of a MediaCodec H.264 encoder, and sends the encoded video plus
 * AAC audio through a StreamPublisher to an RTMP URL or a local socket server. startShareScreen
 * calls startRTMPStreaming, which prepares the encoder and the EGL/texture chain, creates the
 * virtual display on the texture's Surface, then starts EncoderThread and a status poller that
 * runs once a second. Frames reach drawFrame through onFrameAvailable; EncoderThread waits for the
 * native RTMP status, starts audio and the codec, and drains encoded output. The poller feeds
 * BandwidthControl, whose events change the encoder bitrate, the drain throttling and the audio
 * bitrate. stopShareScreen tears the chain down so that each object is released before the objects
 * it depends on.
 */
package com.sollalor.averstreamerapp;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.WindowSurface;
import com.sollalor.audio.AudioRecorder;
import com.sollalor.encoder.AacEncoder;
import com.sollalor.audio2.VolumeMeter;
import com.sollalor.filter.EffectRenderer;
import com.sollalor.jni.AVerStreamWraper;
import com.sollalor.screenstreamer.R;
import com.sollalor.stream.publish.StreamPublisher;
import com.sollalor.stream.publish.StreamParameters.ParameterKey;
import com.sollalor.util.BandwidthControl;
import com.sollalor.util.DeviceManager;
import com.sollalor.util.SingleEventHandler;
import com.sollalor.util.thread.AVerThread;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;

import org.freedesktop.gstreamer.GStreamer;

import wei.mark.standout.StandOutWindow;

/**
 * Streams video h264 video to a remote RTMP endpoint.
 * RTMP Input parameters:
 * - target RTMP stream url
 * - Video height x width
 * - Desired frame rate, such as 30 fps
 * - Desired bit rate, such as 2 mbps.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class AbstractScreenStreamer extends StandOutWindow {
    // Debugging
    private static final String TAG = "AbstractScreenStreamer";
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_PTS = false;
    protected static final boolean DEBUG_PHONE = false;

    private static final int RETRY_COUNT_TWO = 2;
    private static final int ONE_K = 1024;

    protected static final int PHONE_STATE_IDLE = 1001;
    protected static final int PHONE_STATE_RING = 1002;
    protected static final int PHONE_STATE_OFFHOOK = 1003;

    protected static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
    private static final int IFRAME_INTERVAL = 2;

    /**
     * Always landscape once streaming starts: startRTMPStreaming stores the larger of the two
     * stream dimensions here and the smaller in mDisplayHeight. These values size the
     * SurfaceTexture buffer, the GL viewport, the virtual display and the end-of-live bitmap.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;
    private String mResolution = "720p";
    /**
     * Passed to the codec format in bits per second; prepareMediaCodecEncoder divides it by 1024
     * before giving it to the stream writer, so 2560000 becomes 2500.
     */
    private int mBitRate = 2560000; // bps
    private int mFrameRate = 30; // fps
    /**
     * Stored portrait-first by setMediaCodecResolution (for example 720 by 1280);
     * startRTMPStreaming swaps them into landscape order.
     */
    private int mRTMPStreamWidth = 1280;
    private int mRTMPStreamHeight = 720;
    /**
     * Replaced by the density that the AIDL setDensity call supplies; the default applies only
     * until a client calls it.
     */
    private int mScreenDensity = 213;             // used by createVirtualDisplay

    private int mIFrameInterval = IFRAME_INTERVAL; // I-frames in seconds
    /**
     * Set once in onCreate from System.nanoTime() and given to both EncoderThread and AacEncoder,
     * so video and audio are offset from the same base.
     */
    private long m_basePts = 0;

    private String sRTMPUrl = "";
    /**
     * True only between startRTMPStreaming and stopShareScreen; setAudioBitrate checks it to
     * decide whether audio capture must be restarted for a new bitrate to take effect.
     */
    private boolean mScreenSharing = false;
    private MediaProjection mMediaProjection;
    private boolean bIsLandscapeMode=false;

    /**
     * Created in prepareMediaCodecEncoder with the recordable flag because its window surface
     * wraps the encoder's input surface; released last in stopShareScreen, after every surface and
     * renderer that uses its context.
     */
    private EglCore mEglCore;
    private WindowSurface mEncoderWindowSurface;
    /**
     * Passes media input (screen frames) into the Encoder using an OpenGL surface.
     */
    private MediaCodec mEncoder = null;
    private EncoderThread mEncoderThread;

    /**
     * 4x4 texture transform that drawFrame refreshes from the SurfaceTexture for each frame and
     * passes to the screen renderer.
     */
    private final float[] mMediaProTransformMatrix = new float[16];
    /**
     * GL texture owned by mMediaProFrameBuffer; the SurfaceTexture attaches to it, so the renderer
     * must exist before the SurfaceTexture is built.
     */
    private int mFrameTextureId;
    private EffectRenderer mMediaProFrameBuffer;
    private SurfaceTexture mMediaProSurfaceTexture;
    private Surface mMediaProSurface;
    private VirtualDisplay mVirtualDisplay = null;

    private AudioRecorder m_audioRecorder = null;
    private int mAudioBitRate = 128000; // bps

    /**
     * Receives buffer-free-rate samples from the poller and raises frame-rate, video-bitrate and
     * audio-bitrate events, which initBandwidthControl routes to this class. The poller only
     * drives it while m_bBandwidthControlEnabled is set.
     */
    private final BandwidthControl m_BandwidthControl = new BandwidthControl();
    private boolean m_bBandwidthControlEnabled = false;

    protected DatagramSocket mUdpServerSocket = null;
    private static final int SERVERPORT = 5001;
    private static final String SOCKET_TAG = "CCCC";
    protected static String SERVER_IP = "192.168.23.192";
    /**
     * Static, so one TCP listen socket is shared by every instance of this class;
     * startListenThread refuses to open a second one while it is non-null.
     */
    private static ServerSocket listenSocket=null;
    /**
     * Read from a resource flag in onCreate. When set, EncoderThread waits only about half a
     * second for RTMP and the stream writer serves a local socket instead of an RTMP URL.
     */
    private static boolean BC310_TEST_SERVER = false;

    /**
     * Counts configure failures across calls and is reset only after mediaCodecEncoderError fires,
     * so it is not cleared after a successful configure.
     */
    private int mCodecRetryCount=0;

    /**
     * Cross-fade weight between the screen image and the end-of-live bitmap: the screen is drawn
     * with 1 - alpha and the bitmap with alpha, so 0 shows only the screen and 1 only the bitmap.
     */
    protected float mTextureAlpha = 0f;
    private Thread mServerRunnerThread;
    private AVerThread m_pollingStreamingStatusThread;
    private boolean mEnableLiveEndVideoFlag;
    private EffectRenderer mBitmapFrameBuffer;

    /**
     * Callback for when texture surface receives a frame, so we may drain encoder content
     */
    private final SurfaceTexture.OnFrameAvailableListener mOnFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // A NullPointerException here is printed and the frame is dropped; teardown in
            // stopShareScreen nulls the GL objects while frames may still arrive.
            try {
                drawFrame();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };

    private boolean mIsInitGstreamer=false;

    /**
     * Native stream wrapper read by two threads: EncoderThread polls its RTMP status before
     * encoding, and the status poller reads its bitrates and buffer rate once a second.
     */
    private final AVerStreamWraper m_streamWraper = new AVerStreamWraper();


    /**
     * Attached to the AudioRecorder as a frame listener; its levelChanged event goes through
     * onVolume to the subclass, and it also applies the stored dB adjustment and mute state.
     */
    private final VolumeMeter m_volumeControl = new VolumeMeter();

    /**
     * Stops the MediaProjection when its session is no longer valid
     */
    private final MediaProjection.Callback mMediaProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // Runs when the projection ends on its own (for example when the user revokes
            // capture); the reference is cleared so hasMediaProjection reports false and
            // startShareScreen refuses to start.
            Log.v(TAG, "the MediaProjection session is no longer valid");
            super.onStop();

            if (mMediaProjection != null)
                mMediaProjection.stop();

            mMediaProjection = null;
            onMediaProjectionStopped();
        }
    };

    /**
     * Forwards virtual display state changes to the subclass; no streaming state is changed here.
     */
    private final VirtualDisplay.Callback mVirtualDisplayCallback = new VirtualDisplay.Callback() {
        @Override
        public void onPaused() {
            Log.v(TAG, "VirtualDisplay onPaused()");
            super.onPaused();
            onVirtualDisplayPaused();
        }

        @Override
        public void onResumed() {
            Log.v(TAG, "VirtualDisplay onResumed()");
            super.onResumed();
            onVirtualDisplayResumed();
        }

        @Override
        public void onStopped() {
            Log.v(TAG, "VirtualDisplay onStopped()");
            super.onStopped();
            onVirtualDisplayStopped();
        }
    };

    protected abstract void onMediaProjectionStopped();

    protected abstract void onVirtualDisplayStopped();

    protected abstract void onVirtualDisplayResumed();

    protected abstract void onVirtualDisplayPaused();

    protected abstract void onVolume(Integer level);

    /**
     * Called about once a second from the polling thread, not the main thread, with the raw RTMP
     * status, receive and send bitrates and the buffer free rate.
     */
    protected abstract void onRtmpBitrate(int rtmpStatus,double recvBitrate,
                                          double sndBitrate, int nBufferFreeRate);


    /**
     * Owns the encoder output loop. It blocks in run until the RTMP link reports normal status or
     * a timeout passes, then starts audio capture and the video codec, and drains encoded buffers
     * into the StreamPublisher until shutdown. It holds the service only weakly and reaches the
     * native wrapper and the audio capture methods through it.
     */
    static public class EncoderThread extends Thread {
        private MediaCodec mVideoEncoder = null;
        private final WeakReference<AbstractScreenStreamer> mService;
        private StreamPublisher m_h264StreamWriter;

        /**
         * mRunning and mStreaming are read from other threads through isRunning and isStreaming;
         * mStopAll is set by shutdown from the caller's thread to end both the wait loop and the
         * drain loop.
         */
        private volatile boolean mRunning;
        private volatile boolean mStreaming;
        private volatile boolean mStopAll;

        private final MediaCodec.BufferInfo mBufferInfo;

        /**
         * -1 means the timestamp scale has not been detected yet; updatePts fixes it to 1 or 1000
         * from the first non-zero timestamp.
         */
        private long m_presentationTimeMultiplier=-1;
        private long m_basePts=0;
        /**
         * Milliseconds to sleep after each dequeue attempt; 0 means no sleep, so the drain loop
         * polls without pause.
         */
        private long mDelay = 0;

        /**
         * Must be followed by prepareStreamWriter before start, otherwise drainEncoder has no
         * writer and encoded buffers are released without being sent.
         */
        EncoderThread(AbstractScreenStreamer service, MediaCodec encoder, long basePts) {
            mService = new WeakReference<>(service);

            mVideoEncoder = encoder;
            mBufferInfo = new MediaCodec.BufferInfo();
            m_basePts = basePts;
        }

        @Override
        public void run() {
            mRunning = true;
            mStreaming = false;
            mStopAll = false;
            // Status is polled every 100 ms, so 600 rounds is about 60 seconds and 5 rounds about
            // half a second in socket-test mode; after that encoding starts even without a normal
            // status.
            int nWaitRoundBiggerThanThis =BC310_TEST_SERVER ? 5 : 600; // wait 1 min
            int nWaitRound = 0;

            Log.w(TAG, "wait rtmp status connected...");
            int nRtmp = 0;
            do {
                // The loop exits early when shutdown sets mStopAll, so stopping during the connect
                // wait never starts the codec.
                nRtmp = mService.get().m_streamWraper.getRtmpStatus();
                try {
                    sleep(100);
                } catch (InterruptedException e) {e.printStackTrace();}

                nWaitRound++;
                if (nWaitRound > nWaitRoundBiggerThanThis) {
                    Log.e(TAG, String.format("cannot start (%x), just start encoding", nRtmp));
                    break;
                }

            } while (nRtmp != IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_NORMAL.value() && mStopAll==false);

            if (mStopAll) {
                Log.w(TAG, "stopped before encoding");
            } else {
                // mStreaming must be true before drainEncoder, whose loop condition requires it;
                // shutdown also checks it to decide whether the codec needs flush and stop.
                mStreaming =true;
                // Audio starts just before the video codec, so the AAC encoder and the video
                // pipeline begin together once the link is up or the wait has timed out.
                mService.get().startAudioCapture(mService.get().getAudioSource());
                try {
                    // The codec must already be configured and its input surface created in
                    // prepareMediaCodecEncoder; any failure here or in the drain loop shuts the
                    // thread down.
                    mVideoEncoder.start();
                    drainEncoder();
                } catch(Exception e) {
                    Log.e(TAG, "Exception: "+e.getMessage());
                    shutdown();
                }
            }
        }

        public void setDelay(long delay) {
            mDelay = delay;
            Log.d(TAG, "set delay: " + mDelay);
        }

        /**
         * Pulls encoded buffers with a zero timeout, stamps their presentation time, writes them
         * to the publisher and returns each buffer to the codec. It runs until streaming stops,
         * shutdown is requested, the encoder reference is null, or an end-of-stream buffer is
         * seen. Exceptions inside one iteration are logged and the loop continues.
         */
        void drainEncoder() {
            int encoderStatus;

            while (mStreaming && !mStopAll) {
                if (mVideoEncoder == null) {
                    Log.e(TAG, "encoder closed");
                    break;
                }

                try {
                    // A zero timeout returns at once; the only pacing is the mDelay sleep at the
                    // bottom of the loop.
                    encoderStatus = mVideoEncoder.dequeueOutputBuffer(mBufferInfo, 0L);
                    if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // no output available yet
                    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = mVideoEncoder.getOutputFormat();

                        Log.v(TAG, "encoder output format changed: " + newFormat);

                    } else if (encoderStatus < 0) {
                        // let's ignore it
                        Log.w(TAG, "ignore encoderStatus = "+encoderStatus);
                    } else {
                        ByteBuffer encodedData = mVideoEncoder.getOutputBuffer(encoderStatus);
                        if (encodedData == null) {
                            throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                        }

                        // Set the data start position in your data buffer:
                        encodedData.position(mBufferInfo.offset);

                        // Set the data limit to total size of your data:
                        encodedData.limit(mBufferInfo.offset + mBufferInfo.size);

                        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            // timestamp 0 marks codec config (csd) data
                            mBufferInfo.presentationTimeUs = 0;
                        } else {
                            // Every buffer except codec-config data is rebased to the stream's
                            // time origin; see updatePts.
                            updatePts(mBufferInfo);
                        }
                        if(m_h264StreamWriter!=null) {
                            m_h264StreamWriter.writeVideo(encodedData, mBufferInfo);
                        }

                        // Must follow writeVideo: once released, the buffer goes back to the codec
                        // and its contents may be overwritten.
                        mVideoEncoder.releaseOutputBuffer(encoderStatus, false);

                        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.w(TAG, "reached end of stream unexpectedly");
                            break;      // out of while
                        }
                    }

                } catch(IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException= "+e.getMessage());
                }
                catch(Exception e) {
                    Log.e(TAG, "Exception= "+e);
                }

                if (mDelay > 0) {
                    try {
                        Thread.sleep(mDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public StreamPublisher getStreamWriter() {
            return m_h264StreamWriter;
        }


        /**
         * Converts the codec timestamp to a stream time relative to m_basePts. On the first
         * non-zero value, the distance from System.nanoTime() picks the scale: 9 digits or fewer
         * (under a second) means the value is already on the nanoTime clock (multiplier 1),
         * otherwise it is multiplied by 1000. Example with base 0: scaled first pts 5000000000
         * sets the base to 4999999999, so that frame goes out as 1 and a frame 33333000 later as
         * 33333001.
         */
        private void updatePts(MediaCodec.BufferInfo bufferInfo) {

            if(bufferInfo.presentationTimeUs!=0) {
                if (m_presentationTimeMultiplier == -1) {
                    long diff = Math.abs(bufferInfo.presentationTimeUs - System.nanoTime());
                    String str = String.valueOf(diff);
                    int strLen = str.length();
                    if (strLen <= 9) {
                        m_presentationTimeMultiplier = 1;
                    } else {
                        m_presentationTimeMultiplier = 1000;
                    }
                }
            }

            // While the scale is still undetected, the multiplier is -1; that branch is reached
            // only with a zero timestamp, so the product stays 0.
            if (m_presentationTimeMultiplier != 1) {
                bufferInfo.presentationTimeUs *= m_presentationTimeMultiplier;
            }

            if (m_basePts == 0) {
                // Subtracting one less than the first value keeps the first output at 1 rather
                // than 0, since 0 is reserved for codec-config buffers.
                m_basePts = bufferInfo.presentationTimeUs - 1; // don't conflict with basePts
            }
            bufferInfo.presentationTimeUs -= m_basePts;
        }

        /**
         * Sets mStopAll first so that both the RTMP wait loop and the drain loop exit. The codec
         * is flushed and stopped only if streaming had begun, because stop on a codec that was
         * never started throws IllegalStateException. Audio capture and the publisher are then
         * stopped; the caller still owns and releases the MediaCodec.
         */
        void shutdown() {
            mStopAll = true;
            if(mVideoEncoder!=null && mStreaming) {
                mStreaming = false;
                try {
                    mVideoEncoder.flush();
                    mVideoEncoder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.e(TAG, "flush error: " + e.getMessage());
                }
            }
            mStreaming = false;
            mRunning = false;
            mService.get().stopAudioCapture();
            if(m_h264StreamWriter!=null) {
                try {
                    m_h264StreamWriter.stop();
                    m_h264StreamWriter = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "m_h264StreamWriter: "+e.getMessage());
                }
            }
        }

        public boolean isRunning() {
            return mRunning;
        }

        public boolean isStreaming() { return mStreaming;}

        /**
         * Creates the publisher on first use and reuses it on later calls; dump is turned off and
         * the audio parameter set before start. In socket-test mode it starts a local socket
         * server, otherwise it connects to the given URL. An IOException is rethrown unchecked, so
         * a failed start propagates to prepareMediaCodecEncoder's caller.
         */
        synchronized boolean prepareStreamWriter(
                int width, int height,
                int bitRate, int frameRate,
                String sRTMPUrl ) {
            try {
                if (m_h264StreamWriter == null) {
                    m_h264StreamWriter = new StreamPublisher();
                }
                m_h264StreamWriter.setParameter(ParameterKey.ENUM_PARAMETER_DUMP, false);
                m_h264StreamWriter.setParameter(ParameterKey.ENUM_PARAMETER_AUDIO, IAVerStreamer.EnumAudioSource.valueOf(1));
                if (BC310_TEST_SERVER) {
                    Log.d(TAG, "debug mode");
                    m_h264StreamWriter.startSocketServer(width, height, bitRate, frameRate);
                } else {
                    Log.v(TAG, "rtmp url: " + sRTMPUrl);
                    m_h264StreamWriter.startUrl(sRTMPUrl, width, height, bitRate, frameRate);
                }
            } catch(IOException e) {
                throw new RuntimeException(e);
            }
            return true;
        }
    }

    protected boolean isStreamingForBCTest() {
        return mEncoderThread != null && mEncoderThread.isStreaming();
    }

    private void startEncodingThread() {
        // A Thread can be started only once; the isRunning check avoids starting it twice, and
        // stopShareScreen discards the thread so a new one is built for the next session.
        if(mEncoderThread!=null && !mEncoderThread.isRunning()) {
            Log.v(TAG, "not running, mEncoderThread.start()");
            mEncoderThread.start();
        }
    }

    protected void startAudioRecorder() {
        if(m_audioRecorder!=null && !m_audioRecorder.isRecording()) {
            m_audioRecorder.startRecording();
        }
    }
    public void stopAudioRecorder() {
        stopAudioCapture();
    }

    /**
     * Restarts audio from scratch: any current recording is stopped and its writers closed, then,
     * unless the source is None and if the recorder is ready, a new AAC encoder using the shared
     * base timestamp is attached with the current audio bitrate and the stored mute setting, and
     * recording starts. Returns true only when recording was started.
     */
    private synchronized boolean startAudioCapture(IAVerStreamer.EnumAudioSource audioSource) {
        stopAudioCapture();

        if (audioSource != IAVerStreamer.EnumAudioSource.None) {
            // initAudioRecorder returns false when a recorder exists or was prepared, and true
            // when preparation failed, so this branch runs on success.
            if (!initAudioRecorder(audioSource)) {
                // init Aac Encoder
                AacEncoder aacEncoder = new AacEncoder(m_basePts);

                m_audioRecorder.addFileWriter(aacEncoder);
                m_audioRecorder.setBitrate(getAudioBitRate());
                // mute microphone if need
                boolean bMuted = getMicrophoneMute();
                m_audioRecorder.setEnabled(bMuted);

                startAudioRecorder();
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves m_audioRecorder in place so the next startAudioCapture reuses the prepared recorder
     * and only attaches a new encoder.
     */
    private synchronized void stopAudioCapture() {
        if (m_audioRecorder != null) {
            m_audioRecorder.stopRecording();
            m_audioRecorder.closeFileWriters();
        }
    }
    /**
     * Builds an H.264 format that takes its input from a Surface, with the current bitrate, frame
     * rate, capture rate and key-frame interval. The repeat-previous-frame-after value makes the
     * encoder resubmit the last frame when the screen is static; at 30 fps it is 1000000 / 30 =
     * 33333 microseconds, and any non-positive result falls back to 33333.
     */
    protected MediaFormat getEncoderFormat(MediaCodec videoEncoder, int width, int height, boolean is16StrideEnabled) {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        format.setInteger(MediaFormat.KEY_BIT_RATE, getMediaCodecBitRate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, getMediaCodecFrameRate());

        // CaptureRate is the same as FrameRate
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, getMediaCodecFrameRate());
        long delay = (long)(1000000f / getMediaCodecFrameRate());
        if (delay <= 0) {
            delay = 33333;
        }
        format.setLong("repeat-previous-frame-after", delay); // make sure this would not be zero


        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, getMediaCodecIFrameInterval());
        return format;
    }

    protected void prepareMediaCodecEncoder(int width, int height) {
        prepareMediaCodecEncoder(width, height, true);
    }

    /**
     * Returns the configured end-of-live image fitted inside the display size while keeping its
     * aspect ratio, or a blank ARGB bitmap of the display size when none is set. Example with a
     * 1280x720 display: 1920x1080 scales by 1280/1920 to 1280x720; 800x1000 is not too wide but
     * too tall, so it scales by 0.72 to 576x720. Images already inside the bounds are returned
     * unscaled.
     */
    protected Bitmap getLiveEndBitmap(){
        O111Settings settings = O111Settings.getInstance(getBaseContext());
        Bitmap bitmap=settings.getPersonalEndingBitmap();
        if(bitmap==null){
            return Bitmap.createBitmap(mDisplayWidth, mDisplayHeight, Bitmap.Config.ARGB_8888);
        }
        if(bitmap.getWidth()>mDisplayWidth){
            float ratio = ((float)mDisplayWidth / bitmap.getWidth());
            if( (int)(bitmap.getHeight()*ratio) > mDisplayHeight){
                ratio=(float)mDisplayHeight/(float)bitmap.getHeight();
            }
            return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratio), (int) (bitmap.getHeight() * ratio), false);
        }
        if(bitmap.getHeight()>mDisplayHeight){
            float ratio = ((float)mDisplayHeight / bitmap.getHeight());
            if( (int)(bitmap.getWidth()*ratio)>mDisplayWidth){
                ratio=(float)mDisplayWidth/(float)bitmap.getWidth();
            }
            bitmap=Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratio), (int) (bitmap.getHeight() * ratio), false);
        }
        return bitmap;
    }

    protected void setEnableLiveEndVideoFlag(boolean enable){
        mEnableLiveEndVideoFlag=enable;
    }

    /**
     * Creates and configures the encoder, then builds the GL chain only when the SurfaceTexture or
     * EGL core is missing, then creates a new EncoderThread and starts its stream writer.
     * Configure failures release the codec and retry recursively; because the counter is
     * post-incremented against 2, the fourth straight failure calls mediaCodecEncoderError instead
     * of retrying and resets the counter.
     */
    protected void prepareMediaCodecEncoder(int width, int height, boolean is16StrideEnabled) {
        try {
            mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            MediaFormat format = getEncoderFormat(mEncoder, width, height, is16StrideEnabled);
            try {
                mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (MediaCodec.CodecException e) {
                Log.e(TAG, "prepareMediaCodecEncoder: "+e.getDiagnosticInfo());
                mEncoder.release();
                mEncoder = null;
                if(mCodecRetryCount++>RETRY_COUNT_TWO) {
                    mediaCodecEncoderError();
                    mCodecRetryCount=0;
                } else {
                    Log.w(TAG, "try to recover from this error");
                    prepareMediaCodecEncoder(width, height, false);
                }
                // Returns without creating an EncoderThread; on this path startEncodingThread
                // finds the thread null and does nothing.
                return;
            }
            if (mEncoder == null) {
                if(mCodecRetryCount++>RETRY_COUNT_TWO) {
                    mediaCodecEncoderError();
                    mCodecRetryCount=0;
                } else {
                    Log.e(TAG, "no encoder??? try to prepare again");
                    prepareMediaCodecEncoder(width, height, false);
                }
                return;
            }
            // createInputSurface is valid only after configure and before the codec starts, which
            // is why this happens here and the codec is started later in EncoderThread.run.
            if(mMediaProSurfaceTexture==null || mEglCore==null) {

                // OpenGL ES 2.0 EGL context
                mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);

                // Create a window surface backed by MediaCodec's surface, this preps the GPU
                // context (Encoding Context)
                mEncoderWindowSurface = new WindowSurface(mEglCore, mEncoder.createInputSurface(), false);
                // The EGL context must be current before EffectRenderer creates its texture and
                // shaders.
                mEncoderWindowSurface.makeCurrent();

                // Custom shader to surface texture.
                mMediaProFrameBuffer = new EffectRenderer();
                mFrameTextureId = mMediaProFrameBuffer.getTextureId();   // TEXTURE_EXTERNAL
                mMediaProSurfaceTexture = new SurfaceTexture(mFrameTextureId);
                // Sizes the capture buffer to the landscape display dimensions, which must match
                // the virtual display created right after in startRTMPStreaming.
                mMediaProSurfaceTexture.setDefaultBufferSize(mDisplayWidth, mDisplayHeight);
                mMediaProSurface = new Surface(mMediaProSurfaceTexture);
                // From here each frame posted by the virtual display into mMediaProSurface
                // triggers drawFrame.
                mMediaProSurfaceTexture.setOnFrameAvailableListener(mOnFrameAvailableListener);

                // The end-of-live overlay renderer is built only when the flag is already set;
                // turning the flag on after this point leaves mBitmapFrameBuffer null and no
                // overlay is drawn.
                if(mEnableLiveEndVideoFlag){
                    Bitmap bitmap= getLiveEndBitmap();
                    mBitmapFrameBuffer=new EffectRenderer(bitmap,mDisplayWidth, mDisplayHeight);
                }
            }

            // Each session gets a new thread bound to the current codec and the base timestamp set
            // in onCreate.
            mEncoderThread = new EncoderThread(this, mEncoder, m_basePts);

            int mediaCodecBitRateKBit = getMediaCodecBitRate() / ONE_K;
            mEncoderThread.prepareStreamWriter(width, height, mediaCodecBitRateKBit, getMediaCodecFrameRate(), getGStreamerRtmpUrl());
        } catch (IOException ioe) {
            Log.e(TAG, "prepare: " + ioe.getMessage());
        }
    }

    /**
     * Draws a frame onto the SurfaceTexture (Encoding Context).
     * Draws to an offscreen surface, recorded by EncoderThread.
     * <p/>
     * called by
     * onFrameAvailable callback
     */
    private void drawFrame() {
        // Both checks are needed because stopShareScreen nulls these objects while frames may
        // still arrive.
        if (mEglCore == null || mEncoderWindowSurface == null)
            return;

        // Latch the next frame from the input device (Texture view). This must occur before the
        // eglSwapBuffers call below
        mEncoderWindowSurface.makeCurrent();
        long timestamp = 0;

        if (mMediaProSurfaceTexture != null) {
            // updateTexImage latches the newest frame into the external texture and needs the EGL
            // context owning that texture to be current, which the makeCurrent call above ensures.
            mMediaProSurfaceTexture.updateTexImage();
            mMediaProSurfaceTexture.getTransformMatrix(mMediaProTransformMatrix);
            timestamp = mMediaProSurfaceTexture.getTimestamp();
        }

        // frames with pts 0 are skipped
        if (timestamp == 0)
            return;

        if (mEncoderWindowSurface != null) {
            // Render to the video Encoder Surface.
            // This will use the custom glShader for Media Projection
            GLES20.glViewport(0, 0, mDisplayWidth, mDisplayHeight);

            if (mMediaProFrameBuffer != null){
                mMediaProFrameBuffer.setFilterAlpha(1 - mTextureAlpha);
                mMediaProFrameBuffer.drawTexture(mFrameTextureId, mMediaProTransformMatrix);
            }

            if(mEnableLiveEndVideoFlag && mBitmapFrameBuffer != null) {
                mBitmapFrameBuffer.setAlpha(mTextureAlpha);
                mBitmapFrameBuffer.draw();
            }
            // The SurfaceTexture timestamp in nanoseconds becomes the encoder frame time, which
            // EncoderThread later rebases in updatePts.
            mEncoderWindowSurface.setPresentationTime(timestamp);
            mEncoderWindowSurface.swapBuffers(); // draw
        }
    }

    protected abstract void mediaCodecEncoderError();

    /**
     * Binder-facing implementation of the AIDL interface; each call only reads or writes this
     * service's settings or projection, and streaming itself is started elsewhere through
     * startShareScreen.
     */
    public abstract class AbstractScreenStreamerStub extends AIDLScreenStreamer.Stub {
        protected AbstractScreenStreamerStub() {}

        /**
         * Takes effect on the next startRTMPStreaming; a running encoder is not reconfigured here.
         */
        @Override
        public void setRecorder(String resolution, int bitRate, int frameRate) {
            setMediaCodecBitRate(bitRate);
            setMediaCodecFrameRate(frameRate);
            setMediaCodecResolution(resolution);
        }

        @Override
        public void setDensity(int width, int height, int density) {
            mScreenDensity = density;
            // bIsLandscapeMode is determined by w,h, not by "orientation"
            bIsLandscapeMode = width>height;
        }

        @Override
        public int getFameRate() {
            return getMediaCodecFrameRate();
        }

        @Override
        public int getBitRate() {
            return getMediaCodecBitRate();
        }

        @Override
        public String getResolution() {
            return getCdnResolution();
        }

        @Override
        public void setRTMPUrl(String url) {
            setGStreamerRtmpUrl(url);
        }

        @Override
        public void resultOK(int resultCode, Intent data) {
            // resultCode and data are the screen-capture consent result; the callback is
            // registered so a revoked projection clears mMediaProjection.
            MediaProjectionManager mpManager =
                    (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            mMediaProjection = mpManager.getMediaProjection(resultCode, data);
            mMediaProjection.registerCallback(mMediaProjectionCallback, null);
            Log.v(TAG, "screen capture authenticated");
        }

        @Override
        public boolean hasPermission() {
            return hasMediaProjection();
        }

        @Override
        public boolean isStreaming() {
            return isLiveStreaming();
        }
    }

    /**
     * Enables Screen sharing
     */
    public void startShareScreen() {
        // Without a projection from resultOK there is nothing to capture, so streaming is not
        // started.
        if (mMediaProjection == null) {
            Log.e(TAG, "No Permission");
            return;
        }

        // Native libraries and GStreamer are loaded once; the flag stays false if init threw, so
        // the next call tries again.
        if(mEncoder==null && mIsInitGstreamer==false) {
            mIsInitGstreamer = connectGsreamer();
        }

        // These device models are given an extra one-second pause before the encoder is set up.
        if (Build.MODEL.startsWith("ASUS_Z00") || Build.MODEL.equals("Z00D")) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        O111Settings settings = O111Settings.getInstance(getBaseContext());

        // Stored settings replace any values set through the AIDL setRecorder call before the
        // pipeline is built.
        setMediaCodecFrameRate(settings.getVideoFrameRate());
        setMediaCodecBitRate(settings.getVideoBitrate());
        setMediaCodecResolution(settings.getVideoResolution());

        startRTMPStreaming();
    }

    /**
     * Order matters: the poller stops first, then the virtual display is released so no new frames
     * arrive, then the encoder thread is shut down and joined before the codec is released so the
     * drain loop never touches a released codec. Surfaces and renderers go next, and the EGL core
     * last because they use its context.
     */
    protected void stopShareScreen() {
        stopPollingStreamingStatusThread();

        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if(mEncoder!=null) {
            if(mEncoderThread!=null) {
                mEncoderThread.shutdown();
                try {
                    mEncoderThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mEncoderThread = null;
            }
            mEncoder.release();
            mEncoder = null;
        }

        if (mMediaProSurface != null) {
            mMediaProSurface.release();
            mMediaProSurface = null;
        }
        if(mMediaProSurfaceTexture!=null) {
            mMediaProSurfaceTexture.release();
            mMediaProSurfaceTexture=null;
        }

        if (mEncoderWindowSurface != null) {
            mEncoderWindowSurface.release();
            mEncoderWindowSurface = null;
        }

        if (mMediaProFrameBuffer != null) {
            mMediaProFrameBuffer.release();
            mMediaProFrameBuffer = null;
        }

        if(mBitmapFrameBuffer!=null) {
            mBitmapFrameBuffer.release();
            mBitmapFrameBuffer = null;
        }

        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }

        mScreenSharing = false;
    }

    private void startRTMPStreaming() {
        // Stream dimensions are stored portrait-first, so max and min yield landscape order; 720p
        // gives 1280x720.
        mDisplayWidth = Math.max(mRTMPStreamWidth, mRTMPStreamHeight);
        mDisplayHeight = Math.min(mRTMPStreamWidth, mRTMPStreamHeight);

        // Must run before createVirtualDisplay, which renders into mMediaProSurface created here.
        prepareMediaCodecEncoder(mDisplayWidth, mDisplayHeight);
        // createVirtualDisplay uses mMediaProjection; startShareScreen has already checked that it
        // is non-null.
        createVirtualDisplay(mDisplayWidth, mDisplayHeight);

        DeviceManager.setSpeakerOn(getApplicationContext(), true);

        startEncodingThread();
        mScreenSharing = true;
        startPollingStreamingStatusThread();
    }

    /**
     * Replaces any existing virtual display with one that mirrors the default display at the given
     * size and density into the SurfaceTexture's Surface, so the captured frames drive drawFrame.
     */
    private void createVirtualDisplay(int width, int height) {
        // Create a new virtual display with the projection from media projection service
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        mVirtualDisplay = mMediaProjection.createVirtualDisplay(getAppName(),
                width, height, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaProSurface, mVirtualDisplayCallback, null);
    }

    /**
     * Restarts the status poller: any previous one is stopped and bandwidth control is
     * reconfigured from settings before the new thread begins. Each pass reads status and rates
     * from the native wrapper, reports them to the subclass, feeds bandwidth control when enabled,
     * then waits up to one second.
     */
    private void startPollingStreamingStatusThread() {
        stopPollingStreamingStatusThread();
        setupBandwidthControl();

        if(m_pollingStreamingStatusThread!=null) {
            Log.w(TAG, "wtf! I'm already started!");
            return;
        }

        m_pollingStreamingStatusThread = new AVerThread(new AVerThread.AVerRunnable() {

            int m_rtmpStatus = IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_UNKNOWN.value();
            private double m_LiveSendingBitrate;
            private double m_liveMediaBitrate;
            private int nBufferFreeRate;


            @Override
            public void run(AVerThread avt) throws AVerThread.ThreadStoppedException {
                m_LiveSendingBitrate = m_liveMediaBitrate = 0;
                nBufferFreeRate = 0;
                while (avt.isThreadRunning()) {
                    m_rtmpStatus = m_streamWraper.getRtmpStatus();
                    m_liveMediaBitrate = m_streamWraper.getRecvBitrate();
                    m_LiveSendingBitrate = m_streamWraper.getSendBitrate();
                    nBufferFreeRate = m_streamWraper.getBufferFreeRate();

                    onRtmpBitrate(m_rtmpStatus,m_liveMediaBitrate, m_LiveSendingBitrate, nBufferFreeRate);

                    if(m_bBandwidthControlEnabled) {
                        m_BandwidthControl.adjustBandwidthBy(nBufferFreeRate);
                        // The average send bitrate gives BandwidthControl a measured reference
                        // next to the buffer-based adjustment above.
                        m_BandwidthControl.setAverageVideoBitRate(m_streamWraper.getAverageSendBitrate());
                    }
                    avt.waitSignal(1000);
                }
            }
        });
        m_pollingStreamingStatusThread.start();
    }

    private void stopPollingStreamingStatusThread() {
        if (m_pollingStreamingStatusThread != null) {
            m_pollingStreamingStatusThread.stop();
            m_pollingStreamingStatusThread = null;
        }
    }

    /**
     * Returns the first encoder in the full codec list whose supported types include the MIME
     * type, compared case-insensitively, or null when none does.
     */
    private MediaCodecInfo selectCodec(String mimeType) {
        MediaCodecList codecList;
        codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);

        for (MediaCodecInfo codecInfo : codecList.getCodecInfos()) {
            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            if(types!=null && types.length>0) {
                for (String type : types) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only logs whether the chosen H.264 encoder supports constant bitrate, constant quality and
     * variable bitrate modes; nothing is configured.
     */
    private void getSupportBitRateMode() {
        MediaCodecInfo codecInfo = selectCodec(MIME_TYPE);
        MediaCodecInfo.EncoderCapabilities decC = null;
        if(codecInfo!=null) {
            MediaCodecInfo.CodecCapabilities dec = codecInfo.getCapabilitiesForType(MIME_TYPE);
            decC = dec.getEncoderCapabilities();
        }
        if (decC != null) {
            Log.i(TAG, "  BITRATE_MODE_CBR=" + decC.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR));
            Log.i(TAG, "  BITRATE_MODE_CQ=" + decC.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ));
            Log.i(TAG, "  BITRATE_MODE_VBR=" + decC.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR));
        }
    }

    /**
     * Maps a resolution label to portrait-first stream dimensions and an audio bitrate, for
     * example 720p gives 720x1280 and 192 * 1024 = 196608 bps. An unrecognised label is still
     * stored but leaves the previous dimensions and audio bitrate unchanged. The audio bitrate is
     * persisted through setAudioBitRate and, while sharing, restarts audio capture.
     */
    private void setMediaCodecResolution(String resolution) {
        mResolution = resolution;
        switch (mResolution) {
        case "240p":
            mRTMPStreamWidth = 240;
            mRTMPStreamHeight = 426;
            setAudioBitRate(64 * ONE_K);
            break;

        case "360p":
            mRTMPStreamWidth = 360;
            mRTMPStreamHeight = 640;
            setAudioBitRate(64 * ONE_K);
            break;

        case "480p":
            mRTMPStreamWidth = 480;
            mRTMPStreamHeight = 854;
            setAudioBitRate(128 * ONE_K);
            break;

        case "720p":
            mRTMPStreamWidth = 720;
            mRTMPStreamHeight = 1280;
            setAudioBitRate(192 * ONE_K);
            break;

        case "1080p":
            mRTMPStreamWidth = 1080;
            mRTMPStreamHeight = 1920;
            setAudioBitRate(192 * ONE_K);
            break;
        }
    }

    /**
     * Loads the native libraries and initialises GStreamer with the application context; returns
     * false only when init throws.
     */
    private boolean connectGsreamer() {
        System.loadLibrary("gstreamer_android");
        System.loadLibrary("AVerStreammingApp");
        try {
            GStreamer.init(getApplicationContext());
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    protected boolean isLiveStreaming() {
        return mEncoderThread!=null && mEncoderThread.isStreaming();
    }

    protected boolean isLiveRunning() {
        return mEncoderThread!=null && mEncoderThread.isRunning();
    }

    protected String getCdnResolution() {
        return mResolution;
    }

    protected String getGStreamerRtmpUrl() {
        return sRTMPUrl;
    }

    protected void setGStreamerRtmpUrl(String url) {
        sRTMPUrl = url;
    }

    protected int getMediaCodecFrameRate() {
        return mFrameRate;
    }

    protected void setMediaCodecFrameRate(int frameRate) {
        mFrameRate = frameRate;
    }

    protected int getMediaCodecBitRate() {
        return mBitRate;
    }

    protected void setMediaCodecBitRate(int bitRate) {
        mBitRate = bitRate;
    }

    private int getAudioBitRate() {
        return mAudioBitRate;
    }

    /**
     * Always saves the new bitrate to settings; bandwidth-control changes use setAudioBitrate with
     * saving off instead.
     */
    private void setAudioBitRate(int audioBitRate) {
        mAudioBitRate = audioBitRate;
        setAudioBitrate(mAudioBitRate, true);
    }

    /**
     * While sharing, audio capture is stopped and restarted so the new AacEncoder uses this
     * bitrate; before sharing the value is only stored and read when capture starts.
     */
    private synchronized void setAudioBitrate(int audioBitRate, boolean isSaveConfig) {
        mAudioBitRate = audioBitRate;
        if (isSaveConfig)
            O111Settings.getInstance(this).setAudioBitrate(audioBitRate);

        if (mScreenSharing) {
            stopAudioCapture();
            startAudioCapture(getAudioSource());
        }
    }

    protected void setMediaCodecIFrameInterval(int seconds) {
        mIFrameInterval = seconds;
    }

    protected int getMediaCodecIFrameInterval() {
        return mIFrameInterval;
    }

    protected boolean hasMediaProjection() {
        return mMediaProjection != null;
    }

    /**
     * Clears any earlier handler so onVolume is called once per level change, then reapplies the
     * stored dB adjustment to the meter.
     */
    protected void initVolumeControl() {
        m_volumeControl.levelChanged.clean();
        m_volumeControl.levelChanged.set(new SingleEventHandler.IEvent<Integer>() {
            @Override
            public void invoke(Object sender, Integer value) {
                onVolume(value);
            }
        });

        int adjustDb = getVolumeAdjustment();
        setVolumeAdjustment(adjustDb);
    }


    private void setVolumeAdjustment(int adjustDb) {
        O111Settings.getInstance(getBaseContext()).setVolumeAdjustment(adjustDb);
        m_volumeControl.setVolumeDb(adjustDb);
    }

    /**
     * Replaces the three BandwidthControl handlers: frame-rate changes throttle the drain loop,
     * video-bitrate changes update the running codec, and audio-bitrate changes restart audio
     * capture without saving the value.
     */
    protected void initBandwidthControl() {

        m_BandwidthControl.onFrameRateChanged.clean();
        m_BandwidthControl.onVideoBitrateChanged.clean();
        m_BandwidthControl.onAudioBitrateChanged.clean();

        m_BandwidthControl.onFrameRateChanged.set(new SingleEventHandler.IEvent<Integer>() {
            @Override
            public void invoke(Object sender, Integer value) {
                adjustVideoFrameRate(value);
            }
        });

        m_BandwidthControl.onVideoBitrateChanged.set(new SingleEventHandler.IEvent<Double>() {
            @Override
            public void invoke(Object sender, Double value) {
                adjustVideoBitrate(value.intValue());
            }
        });

        m_BandwidthControl.onAudioBitrateChanged.set(new SingleEventHandler.IEvent<Double>() {
            @Override
            public void invoke(Object sender, Double value) {
                setAudioBitrate(value.intValue(), false);
            }
        });
    }

    /**
     * Creates the recorder only once and attaches the volume meter to it. Returns true when
     * preparation fails, after dropping the recorder, and false when a recorder already exists or
     * was prepared.
     */
    protected boolean initAudioRecorder(IAVerStreamer.EnumAudioSource audioSource) {
        if(m_audioRecorder==null) {
            m_audioRecorder = new AudioRecorder();
            m_audioRecorder.addFrameListener(m_volumeControl);
            if(!m_audioRecorder.prepareRecorder(audioSource.toValue())) {
                m_audioRecorder = null;
                return true;
            }
        }
        return false;
    }

    private int getVolumeAdjustment() {
        return O111Settings.getInstance(getBaseContext()).getVolumeAdjustment();
    }

    protected IAVerStreamer.EnumAudioSource getAudioSource() {
        return O111Settings.getInstance(getBaseContext()).getAudioSource();
    }

    protected synchronized void setMicrophoneMute(boolean enabled) {
        O111Settings.getInstance(getBaseContext()).setMicrophoneMute(enabled);
        m_volumeControl.setMute(enabled);
    }

    protected boolean getMicrophoneMute() {
        return O111Settings.getInstance(getBaseContext()).getMicrophoneMute();
    }

    // BandwidthControl
    private void setupBandwidthControl() {
        // Read on every poller start, so a settings change applies to the next streaming session.
        m_bBandwidthControlEnabled = getBandwidthControlEnabled();
        if (m_bBandwidthControlEnabled) {

            O111Settings settings = O111Settings.getInstance(getBaseContext());
            m_BandwidthControl.setFrameRate(settings.getVideoFrameRate());
            m_BandwidthControl.setMaxVideoBitRate(settings.getVideoBitrate());
            m_BandwidthControl.setMaxAudioBitRate(settings.getAudioBitrate());
            m_BandwidthControl.setPolicy(settings.getBandwidthControlPolicy());
            // The stored frame rate and bitrates become the limits BandwidthControl works within.
            m_BandwidthControl.setEnableFrameRateControl(true);
        }
    }

    private boolean getBandwidthControlEnabled() {
        O111Settings settings = O111Settings.getInstance(this);
        return settings.isDynamicVideoBitrate();
    }
    private void adjustVideoBitrate(int nVideoBitrate) {
        // Skips zero or negative values and values equal to the current rate, so repeated events
        // do not resend parameters.
        if (mEncoder != null && nVideoBitrate > 0 && getMediaCodecBitRate() != nVideoBitrate) {
            Log.d(TAG, ">>>> adjustVideoBitrate "+nVideoBitrate);
            setMediaCodecBitRate(nVideoBitrate);

            // applyBandwidthControl
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, nVideoBitrate);
            // Requests a sync frame with the new bitrate so the stream gets a key frame when the
            // rate changes.
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            mEncoder.setParameters(params);
        }
    }

    /**
     * Throttles rather than reconfigures: at the configured rate the delay is 0, otherwise it is
     * 1000 / (rate + 0.5) ms per drain iteration; 15 fps gives 1000 / 15.5 = 64 ms.
     */
    private void adjustVideoFrameRate(int frameRate) {
        Log.w(TAG, "adjust frame rate: "+frameRate);

        if (mEncoder != null) {

            long timeInMillis=getMediaCodecFrameRate() == frameRate ? 0 :
                    (long) (1000.0 / (frameRate+0.5));

            Log.d(TAG, "  timeInMillis = " + timeInMillis);

            // make encoder throttled
            mEncoderThread.setDelay(timeInMillis);
        }
    }

    public void setLandscapeMode(boolean flag) {
        bIsLandscapeMode = flag;
    }

    protected boolean isLandscapeMode() {
        return bIsLandscapeMode;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Kept non-zero from the first onCreate so every encoder session and AAC encoder shares
        // one time base.
        if (m_basePts == 0) {
            m_basePts = System.nanoTime();
        }

        // Read before any EncoderThread exists, since the thread reads this static flag for its
        // wait limit and writer mode.
        BC310_TEST_SERVER = getResources().getBoolean(R.bool.debug_bc310_socket_test);
    }

    @Override
    public void onDestroy() {
        // The reference is dropped without release; stopShareScreen is the path that releases the
        // virtual display.
        mVirtualDisplay = null;
        if (mMediaProjection != null) {
            // Unregistering first keeps mMediaProjectionCallback from running for this stop, so
            // the subclass gets no onMediaProjectionStopped during destruction.
            mMediaProjection.unregisterCallback(mMediaProjectionCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        if(getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
            stopListenThread();
        }
        super.onDestroy();
    }

    /**
     * Opens a TCP or UDP socket on port 5001, chosen by a resource flag, and runs a
     * BaseServerRunner on it in a new thread. If a socket of the chosen kind is already open,
     * nothing happens.
     */
    protected void startListenThread() {
        Log.d(TAG, "startListenThread()");
        if(getResources().getBoolean(R.bool.feature_bc310_use_tcp)) {
            if (listenSocket != null) {
                Log.e(TAG, "socket already started");
                return;
            }
            try {
                listenSocket = new ServerSocket(SERVERPORT);
                Log.d(TAG, "start listen @ " + SERVERPORT);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(SOCKET_TAG, "listenSocket: " + e.getMessage());
            }
            mServerRunnerThread = new Thread(new BaseServerRunner(this, listenSocket));
        } else {
            if (mUdpServerSocket != null) {
                Log.e(TAG, "socket already started");
                return;
            }
            try {
                mUdpServerSocket = new DatagramSocket(SERVERPORT);
                Log.d(TAG, "start listen @ " + SERVERPORT);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            mServerRunnerThread = new Thread(new BaseServerRunner(this, mUdpServerSocket));
        }
        mServerRunnerThread.start();
    }
    /**
     * Must choose TCP or UDP by the same resource flag as startListenThread so it closes the
     * socket that was opened; the runner thread is then interrupted and dropped.
     */
    public void stopListenThread() {
        if(getResources().getBoolean(R.bool.feature_bc310_use_tcp)) {
            if (listenSocket != null) {
                try {
                    listenSocket.close();
                    Log.d(TAG, "close listen socket");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                listenSocket = null;
            }
        } else {
            if (mUdpServerSocket != null) {
                mUdpServerSocket.close();
            }
            mUdpServerSocket = null;
        }
        if(mServerRunnerThread!=null) {
            mServerRunnerThread.interrupt();
            mServerRunnerThread=null;
        }
    }

    public EncoderThread getEncoderThread() {
        return mEncoderThread;
    }

}
