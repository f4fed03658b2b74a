/*
 * Wraps one Android MediaCodec encoder for video or AAC audio, fed from raw buffers or an input
 * surface, and publishes encoded output through two event handlers. setVideoFormat or
 * setAudioFormat builds the MediaFormat and configures the codec. startEncode starts the codec
 * plus a draining thread and, in buffer mode, a filling thread; stopEncode stops those threads and
 * releases the codec and surface, so a format call or a bit-rate restart must configure again
 * before the next startEncode. Buffer-mode input comes either from an IBufferProvider polled by
 * the filling thread or from write(), which passes one buffer at a time through a single shared
 * slot guarded by two locks, and output timestamps are rebased and, for audio, respaced before
 * listeners see them.
 */
package com.sollalor.util;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.sollalor.util.thread.AVerThread;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * This class is designed to encode video/audio data for Android MediaCodec. <br>
 * It can encode the input data buffer or input surface into the specified video/audio output format.
 */
public class SollaLorCodec {

    /**
     * Encoder input types.
     **/
    public enum EncoderType {
        /**
         * These integers are what toValue returns and what valueOf(int) maps back to constants.
         */
        ENCODER_TYPE_NONE(0),
        ENCODER_TYPE_BUFFER(1),
        ENCODER_TYPE_SURFACE(2);

        /**
         * Overloads the enum's built-in valueOf(String); any integer other than 0, 1 or 2 yields
         * null instead of throwing.
         */
        public static EncoderType valueOf(int value) {
            switch (value) {
                case 0:
                    return ENCODER_TYPE_NONE;

                case 1:
                    return ENCODER_TYPE_BUFFER;

                case 2:
                    return ENCODER_TYPE_SURFACE;

                default:
                    return null;
            }
        }

        public int toValue() {
            return value;
        }

        private int value = 0;

        EncoderType(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Every constant holds 0, 1 or 2, so no constant reaches the trailing null return.
            switch (value) {
                case 0:
                    return "ENCODER_TYPE_NONE";
                case 1:
                    return "ENCODER_TYPE_BUFFER";
                case 2:
                    return "ENCODER_TYPE_SURFACE";
            }
            return null;
        }

    }

    /**
     * Called by the input thread with a codec input buffer that has just been cleared; the
     * implementation writes from position 0 and leaves the position at the end of its data,
     * because the thread flips the buffer and queues position through limit. The returned boolean
     * is not read.
     */
    public interface IBufferProvider {
        boolean fill(ByteBuffer buffer);
    }

    /**
     * Pairs an encoder output buffer with its BufferInfo; the buffer belongs to the codec and goes
     * back to it as soon as the event handler returns, so a listener must copy any bytes it wants
     * to keep.
     */
    public static class SurfaceBuffer {
        public MediaCodec.BufferInfo bufferInfo;
        public ByteBuffer buffer;
    }

    /**
     * Fired on the encoding thread for each non-config output buffer, after updatePts has rescaled
     * and rebased its timestamp.
     */
    public final SingleEventHandler<SurfaceBuffer> onSurfaceBuffer;
    /**
     * Fired for output flagged BUFFER_FLAG_CODEC_CONFIG, with presentationTimeUs forced to 0.
     */
    public final SingleEventHandler<SurfaceBuffer> onCodecConfig;

    private static final int MAX_BUFFER_COUNT = 10;
    private static final String TAG = "SollaLorCodec";

    /**
     * Created lazily by configure and set back to null by stopEncode.
     */
    private MediaCodec m_encoder;
    private MediaFormat m_format;
    /**
     * Non-null only between a surface-mode configure and the next stopEncode.
     */
    private Surface m_inputSurface;
    private IBufferProvider m_bufferProvider;
    /**
     * Single slot shared by write() and the input thread: write stores a buffer here, the input
     * thread copies it into the codec and sets the field back to null.
     */
    private ByteBuffer m_inputBuffer;

    private AVerThread m_encodeThread;
    private AVerThread m_inputBufferThread;
    /**
     * Guards the codec and thread lifecycle in the format, bit-rate, start and stop methods.
     */
    private Object m_threadLock = new Object();
    /**
     * The input thread waits on this lock until write() or stopEncode notifies it.
     */
    private Object m_notifyLock = new Object();
    /**
     * Volatile because stopEncode sets it on one thread while the input thread and writers read it
     * on others.
     */
    private volatile boolean m_bStopping = false;
    /**
     * write() waits on this lock until the input thread or stopEncode empties m_inputBuffer.
     */
    private Object m_inputBufferFreeLock = new Object();

    private boolean m_bVideoEncoder = true;
    /**
     * Subtracted from every output timestamp; 0 means it is still to be taken from the first
     * output buffer.
     */
    private long m_basePts = 0;
    /**
     * True when the constructor received a nonzero base, which startEncode then keeps instead of
     * resetting.
     */
    private boolean m_bManualBasePts = false;
    private boolean m_bUseInputSurface = false;
    private boolean m_bUseMainProfile = false;
    /**
     * Scale for video timestamps; -1 until updatePts picks 1 or 1000 from the first nonzero
     * timestamp.
     */
    private long m_presentationTimeMultiplier = -1l;
    /**
     * Counts video output buffers so that only every 30th timestamp is logged.
     */
    private long m_videoDataCount = 0;

    /* For writing ADTS header */
    private static byte[] m_adtsHeader = new byte[7];
    /**
     * Created only by setAudioFormat, so it stays null for a video encoder, and write() then
     * returns without queueing anything.
     */
    private AudioPtsCorrector m_audioPtsCorrector;

    /**
     * A base of 0 selects automatic rebasing from the first output timestamp; any other value is
     * used as a fixed offset in every session.
     */
    public SollaLorCodec(long basePts) {
        onSurfaceBuffer = new SingleEventHandler<>();
        onCodecConfig = new SingleEventHandler<>();
        m_basePts = basePts;
        if (m_basePts != 0) {
            AVerLog.i("Use base PTS = %d", basePts);
            m_bManualBasePts = true;
        }
    }

    public SollaLorCodec() {
        this(0);
    }

    /**
     * This function is used to setup the format of encoding data.
     *
     * @param mineType video mine type.
     * @param width video frame width.
     * @param height video frame height.
     * @param bitRate video bit rate in bits/sec.
     * @param frameRate video frame rate in fps.
     * @param iFrameInterval I-frame interval in seconds.
     * @param colorFormat video color format. Please refer to {@link MediaCodecInfo.CodecCapabilities}.
     * @param bUseInputSurface create an input surface instead of feeding input buffers.
     * @param bUseMainProfile try to use the H.264 Main profile.
     * @see MediaCodecInfo.CodecCapabilities
     */
    @SuppressLint("NewApi")
    public boolean setVideoFormat(String mineType, int width, int height, int bitRate, int frameRate,
                               int iFrameInterval, int colorFormat, boolean bUseInputSurface, boolean bUseMainProfile) {
        AVerLog.d("+, mineType=%s, size=(%d, %d), bitRate=%d, frameRate=%d, " +
                "iFrameInterval=%d, colorFormat=%d, bUseInputSurface=%b",
                mineType, width, height, bitRate,
                frameRate, iFrameInterval, colorFormat, bUseInputSurface);

        // The setBitRate call below only stores KEY_BIT_RATE at this point, because no encode
        // thread exists yet.
        m_bVideoEncoder = true;
        m_bUseInputSurface = bUseInputSurface;
        m_bUseMainProfile = bUseMainProfile;
        m_format = MediaFormat.createVideoFormat(mineType, width, height);

        m_format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        setBitRate(bitRate);
        m_format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        m_format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

        AVerLog.d("format: " + m_format);

        // MediaCodec only hands out an input surface after configure and before start, so it is
        // created here under the same lock as configure.
        synchronized (m_threadLock) {
            try {
                if (!configure()) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            AVerLog.d("SDK_INT=%d", Build.VERSION.SDK_INT);
            if (m_bUseInputSurface) {
                m_inputSurface = m_encoder.createInputSurface();
            }
        }
        return true;
    }

    /**
     * This function is used to setup the format of encoding audio data.
     *
     * @param mineType Audio mine type.
     * @param sampleRate Audio sample rate in Hz.
     * @param channelCount Audio channel count.
     * @param bitRate Audio bit rate in bits/sec.
     */
    public boolean setAudioFormat(String mineType, int sampleRate, int channelCount, int bitRate) {
        // Audio has no surface path; its data must arrive through write() or a buffer provider.
        m_bVideoEncoder = false;
        m_format = MediaFormat.createAudioFormat(mineType, sampleRate, channelCount);
        setBitRate(bitRate);
        // Requests the AAC LC profile, the same object type that addAacAdtsHeader writes into its
        // header.
        m_format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);

        AVerLog.d("format: " + m_format);

        synchronized (m_threadLock) {
            if (!configure()) {
                return false;
            }
        }
        // Built only after configure succeeds, so a failed audio setup leaves write() a no-op.
        m_audioPtsCorrector = new AudioPtsCorrector(sampleRate, channelCount);
        return true;
    }

    /**
     * Keeps an existing codec and only creates a new one by MIME type after stopEncode has
     * released the old one; any exception from creation or configuration is logged and reported as
     * false.
     */
    private boolean configure() {
        try {
            if (m_encoder == null) {
                m_encoder = MediaCodec.createEncoderByType(m_format.getString(MediaFormat.KEY_MIME));
            }
            // The Main profile is only requested for video and only when the caller asked for it.
            if (m_bVideoEncoder && m_bUseMainProfile) {
                tryH264MainProfile(m_encoder, m_format);
            }
            m_encoder.configure(m_format,
                    null,
                    null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads MIME type and frame size from m_format, the same object the callers pass as format.
     * The minimum level comes from the shorter side, e.g. 1280x720 gives 720 and so AVCLevel31.
     * The codec's profileLevels list is then scanned in its own order, and the first Main-profile
     * entry whose level equals or exceeds that minimum is written into the format. If none
     * matches, or the API level is below 18, the format is left as it is.
     */
    private void tryH264MainProfile(MediaCodec mediaCodec, MediaFormat format) {
        final String mimeType = m_format.getString(MediaFormat.KEY_MIME);
        final int width = m_format.getInteger(MediaFormat.KEY_WIDTH);
        final int height = m_format.getInteger(MediaFormat.KEY_HEIGHT);

        MediaCodecInfo codecInfo = null;
        if (Build.VERSION.SDK_INT >= 18) {
            codecInfo = mediaCodec.getCodecInfo();
        }
        if (codecInfo == null) return;
        MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(mimeType);

        int level = 0;
        int lv = Math.min(width, height);

        if (lv >= 1080) {
            level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        } else if (lv >= 720) {
            level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        } else if (lv >= 480) {
            level = MediaCodecInfo.CodecProfileLevel.AVCLevel3;
        } else if (lv >= 240) {
            level = MediaCodecInfo.CodecProfileLevel.AVCLevel2;
        } else {
            level = MediaCodecInfo.CodecProfileLevel.AVCLevel1;
        }

        int targetLevel = 0;
        if (Build.VERSION.SDK_INT >= 18) {
            for (MediaCodecInfo.CodecProfileLevel plv : caps.profileLevels) {
                if (plv.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain) {
                    if (plv.level == level) {
                        targetLevel = level;
                        break;
                    }
                    if (plv.level > level) {
                        targetLevel = plv.level;
                        break;
                    }
                }
            }

            if (targetLevel > 0) {
                Log.v(TAG, String.format("set Main profile as supported. level=%08x", targetLevel));

                format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
                format.setInteger(MediaFormat.KEY_LEVEL, targetLevel);
            }
        }
    }

    /**
     * With no encode thread, the new rate is only stored in the format. While encoding, the codec
     * is rebuilt: stopEncode releases it, configure creates a new one from the updated format, a
     * fresh input surface is made, and encoding restarts. The old surface is released, so a
     * surface-mode caller must fetch getInputSurface again; the restart blocks the caller for at
     * least one second.
     */
    public void setBitRate(int bps) {
        if (m_format == null) {
            AVerLog.w("Please configure first.");
            return;
        }
        m_format.setInteger(MediaFormat.KEY_BIT_RATE, bps);
        synchronized (m_threadLock) {
            if (m_encodeThread != null) {
                AVerLog.d("Configure CODEC for new bit rate %d", bps);
                try {
                    synchronized (m_threadLock) {
                        stopEncode();
                        // Each of the up to three attempts begins with a one-second sleep; the
                        // loop ends after the third either way.
                        for (int i = 1; i <= 3; i++) {
                            Thread.sleep(1000);
                            if (configure()) break;
                            AVerLog.w("retry configure video codec. time=%d", i);
                        }
                        if (m_bUseInputSurface) {
                            // The new codec needs its own input surface, created before start().
                            m_inputSurface = m_encoder.createInputSurface();
                        }
                        startEncode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Passes runtime parameters straight to the codec on API 19 and above; older versions ignore
     * the bundle. m_encoder must exist, so this works only between configuration and stopEncode.
     */
    public void setParameters(Bundle params) {
        if (Build.VERSION.SDK_INT >= 19) {
            m_encoder.setParameters(params);
        }
    }

    /**
     * Returns an input surface that can be used to provide input data.
     * @return The input surface or null if the video format is not configured with <code>bUseInputSurface</code> is true.
     */
    public Surface getInputSurface() {
        // Null in buffer mode and after stopEncode; setBitRate replaces it while encoding.
        return m_inputSurface;
    }
    /**
     *
     * @param buffer byte buffer to write
     */
    public synchronized void write(final ByteBuffer buffer) {
        // The instance lock makes concurrent writers queue, so only one buffer occupies the shared
        // slot at a time. Otherwise this blocks until the input thread has copied the buffer into
        // the codec or stopEncode runs. The copy consumes the buffer from position to limit, and
        // the buffer must fit a codec input buffer: a larger one throws in the input thread and
        // ends it.
        if (m_bStopping) {
            return;
        }

        feedBufferToEncoder(buffer);
        waitBufferProceeded();
    }

    /**
     * @param provider Can be set by client for requiring writing data buffer. <br>
     */
    public void setBufferProvider(IBufferProvider provider) {
        // The input thread checks this for every dequeued buffer, so a provider set while encoding
        // takes over at once; from then on the thread never takes buffers from write(), which
        // waits until stopEncode.
        AVerLog.d("[setBufferProvider] " + provider);
        m_bufferProvider = provider;
    }

    public void startEncode() {
        synchronized (m_threadLock) {
            if (m_format == null) {
                AVerLog.e("Format is null. Forgot to set format?");
                return;
            }

            // Cleared first so the input thread and write() do not see the stop flag left by a
            // previous stopEncode.
            setStopping(false);

            // Automatic bases go back to 0 so each session rebases on its own first output
            // timestamp; a manual base from the constructor is kept.
            if (!m_bManualBasePts) {
                m_basePts = 0;
            }

            // Throws if no configured codec exists, as after stopEncode without a later format or
            // bit-rate call.
            m_encoder.start();

            // Surface mode needs no input thread because the codec takes frames straight from the
            // surface.
            if (!m_bUseInputSurface) {
                m_inputBufferThread = new AVerThread(new AVerThread.AVerRunnable() {
                    @Override
                    public void run(AVerThread thread) {
                        try {
                            inputBufferThreadHandler(thread);
                        } catch (AVerThread.ThreadStoppedException e) {
                            AVerLog.v("encode input thread stopped");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                m_inputBufferThread.start();
            }

            // The draining thread runs in both modes; ThreadStoppedException is the normal way out
            // of its loop and is only logged.
            m_encodeThread = new AVerThread(new AVerThread.AVerRunnable() {
                @Override
                public void run(AVerThread thread) {
                    try {
                        encodingThreadHandler(thread);

                    } catch (AVerThread.ThreadStoppedException e) {
                        AVerLog.v("encode thread stopped");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            m_encodeThread.start();
        }
    }

    public void stopEncode() {
        // Set before taking the lock so waiting writers and the input thread see it as soon as
        // they are woken below.
        setStopping(true);
        synchronized (m_threadLock) {
            if (!m_bUseInputSurface && m_inputBufferThread != null) {
                m_inputBufferThread.stop(false);
            }

            // Wakes an input thread waiting for write(); it sees m_bStopping and returns.
            synchronized (m_notifyLock) {
                m_notifyLock.notifyAll();
            }
            // Drops any pending buffer and wakes a write() caller blocked in waitBufferProceeded.
            synchronized (m_inputBufferFreeLock) {
                m_inputBuffer = null;
                m_inputBufferFreeLock.notifyAll();
            }

            if (m_encodeThread != null) {
                m_encodeThread.stop();
                m_encodeThread = null;
            }

            if (!m_bUseInputSurface && m_inputBufferThread != null) {
                m_inputBufferThread.stop();
                m_inputBufferThread = null;
            }

            // Errors from stop() are swallowed so release() and the null reset still happen; the
            // null makes the next configure create a new codec.
            if (m_encoder != null) {
                try {
                    m_encoder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                m_encoder.release();
                m_encoder = null;
            }
            if (m_inputSurface != null) {
                m_inputSurface.release();
                m_inputSurface = null;
            }
        }
    }

    @Deprecated
    public static void showSupportColorFormat(String mimeType) {
        // Logs each encoder that lists mimeType with its color formats. It stops scanning that
        // list at the first COLOR_TI_FormatYUV420PackedSemiPlanar entry, the only case that sets
        // selectedColorFormat, so the logged choice is 0 when that entry is absent. Nothing is
        // returned or stored.
        AVerLog.d("show mimeType=" + mimeType);

        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            AVerLog.d("MediaCodecInfo " + info.getName() + (info.isEncoder() ? " encoder" : " decoder"));

            if (!info.isEncoder()) {
                continue;
            }

            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equals(mimeType)) {
                    AVerLog.d("Found " + info.getName() + " supporting " + mimeType);

                    MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mimeType);
                    AVerLog.d("length-" + capabilities.colorFormats.length + "==" + Arrays.toString(capabilities.colorFormats));

                    int selectedColorFormat = 0;
                    for (int k = 0; k < capabilities.colorFormats.length && selectedColorFormat == 0; k++) {
                        int colorFormat = capabilities.colorFormats[k];
                        switch (colorFormat) {
                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                                AVerLog.d("-COLOR_FormatYUV420SemiPlanar");
                                break;
                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                                AVerLog.d("-COLOR_FormatYUV420PackedSemiPlanar");
                                break;
                            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                                AVerLog.d("-COLOR_TI_FormatYUV420PackedSemiPlanar");
                                selectedColorFormat = colorFormat;
                                break;
                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                                AVerLog.d("-COLOR_FormatYUV420PackedPlanar");
                                break;
                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                                AVerLog.d("-COLOR_FormatYUV420Planar");
                                break;
                            default:
                                AVerLog.d("Skipping unsupported color format " + colorFormat);
                                break;
                        }
                    }
                    AVerLog.d("Using color format " + selectedColorFormat);
                } else {
                    AVerLog.d(info.getName() + " supports " + types[j]);
                }

            }

        }
    }

    @Deprecated
    public static void showCameraCapbilities() {
        Camera camera;
        Camera.Parameters param;
        List<Integer> surpportList;
        List<int[]> rangeList;
        List<Camera.Size> sizeList;
        List<String> modeList;

        // Each camera is opened, inspected and released before the next one is opened; the setters
        // pick the first entry of each supported list.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            AVerLog.i("======= Camera %d ========", i);
            camera = Camera.open(i);
            param = camera.getParameters();

            param.setRecordingHint(true);

            surpportList = param.getSupportedPreviewFormats();
            if (surpportList.size() > 0) {
                for (int imageFormat : surpportList) {
                    AVerLog.i("previewFormat= %d", imageFormat);
                }
                param.setPreviewFormat(surpportList.get(0));
            }

            rangeList = param.getSupportedPreviewFpsRange();
            if (rangeList.size() > 0) {
                for (int[] range : rangeList) {
                    if (range.length >= 2) {
                        AVerLog.i("supportedPreviewFpsRange= (%d ~ %d)", range[0], range[1]);
                    }
                }
                param.setPreviewFpsRange(rangeList.get(0)[0], rangeList.get(0)[1]);
            }

            sizeList = param.getSupportedPreviewSizes();
            if (sizeList.size() > 0) {
                for (Camera.Size size : sizeList) {
                    AVerLog.i("supportedPreviewSize (%d, %d)", size.width, size.height);
                }
                param.setPreviewSize(sizeList.get(0).width, sizeList.get(0).height);
            }

            modeList = param.getSupportedFocusModes();
            if (modeList.size() > 0) {
                for (String mode : modeList) {
                    AVerLog.i("focusMode = " + mode);
                }
            }

            camera.release();
        }
    }

    /**
     * Matches by substring of the codec name, not by MIME type, and returns true at the first
     * codec whose name contains substring and whose encoder flag equals isEncoder. API 21 and
     * above scan the ALL_CODECS list; older versions use the static index API.
     */
    public static boolean hasCodec(String substring, boolean isEncoder) {
        if (Build.VERSION.SDK_INT >= 21) {
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            for (MediaCodecInfo info : codecList.getCodecInfos()) {
                if (info.getName().contains(substring) && info.isEncoder() == isEncoder) {
                    AVerLog.d("Found %s (%s)", info.getName(), isEncoder ? "encoder" : "decoder");
                    return true;
                }
            }

        } else {
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (info.getName().contains(substring) && info.isEncoder() == isEncoder) {
                    AVerLog.d("Found %s (%s)", info.getName(), isEncoder ? "encoder" : "decoder");
                    return true;
                }
            }
        }
        return false;
    }

    @Deprecated
    public MediaCodecInfo getCodecInfo() {
        // MediaCodec.getCodecInfo exists only from API 18; below that, and when no codec is held,
        // null is returned.
        if (Build.VERSION.SDK_INT >= 18) {
            return m_encoder == null ? null : m_encoder.getCodecInfo();
        }
        return null;
    }

    /**
     * Polls with a zero timeout, so the loop spins without blocking while no output is ready.
     * Below API 21 the output buffer array is fetched once and refreshed on
     * INFO_OUTPUT_BUFFERS_CHANGED; from 21 each buffer is fetched by index.
     */
    private void encodingThreadHandler(AVerThread t) throws AVerThread.ThreadStoppedException {
        MediaCodec.BufferInfo info;
        ByteBuffer encoderOutputBuffer;
        ByteBuffer[] encoderOutputBuffers = null;

        if (Build.VERSION.SDK_INT < 21) {
            encoderOutputBuffers = m_encoder.getOutputBuffers();
        }

        while (true) {
            // A stop request leaves the loop here through the declared ThreadStoppedException,
            // which the runnable in startEncode catches.
            t.checkThreadStatus();

            // A fresh BufferInfo on each pass, so the one handed to listeners is not overwritten
            // by the next dequeue.
            info = new MediaCodec.BufferInfo();

            int outputBufferIndex = m_encoder.dequeueOutputBuffer(
                    info,
                    0);//timeout in microseconds
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // No output available yet
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Not expected for an encoder
                encoderOutputBuffers = m_encoder.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Should happen before receiving buffers, and should only happen once

                MediaFormat outputFormat = m_encoder.getOutputFormat();
                AVerLog.d("encoder output format changed: " + outputFormat);

            } else if (outputBufferIndex < 0) {
                // let's ignore it
                AVerLog.w("unexpected result from encoder.dequeueOutputBuffer: " +
                        outputBufferIndex);
            } else {
                // A non-negative index is an output buffer this thread now holds and must release
                // below.
                encoderOutputBuffer = null;
                if (Build.VERSION.SDK_INT >= 21) {
                    encoderOutputBuffer = m_encoder.getOutputBuffer(outputBufferIndex);
                } else if (encoderOutputBuffers != null) {
                    encoderOutputBuffer = encoderOutputBuffers[outputBufferIndex];
                }

                // A null buffer ends the draining thread through the runnable's generic catch.
                if (encoderOutputBuffer == null) {
                    throw new RuntimeException("encoderOutputBuffer " + outputBufferIndex +
                            " was null");
                }

                // adjust the ByteBuffer values to match BufferInfo
                ((Buffer) encoderOutputBuffer).position(info.offset);
                ((Buffer) encoderOutputBuffer).limit(info.offset + info.size);

                // Config data carries no media time, so its timestamp is forced to 0 and updatePts
                // is skipped, which keeps the base for the first real frame.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    SurfaceBuffer buf = new SurfaceBuffer();
                    buf.bufferInfo = info;
                    buf.buffer = encoderOutputBuffer;
                    info.presentationTimeUs = 0;
                    onCodecConfig.fireEvent(this, buf);

                } else {
                    SurfaceBuffer buf = new SurfaceBuffer();
                    buf.bufferInfo = info;
                    buf.buffer = encoderOutputBuffer;
                    updatePts(info);

                    onSurfaceBuffer.fireEvent(this, buf);
                }

                // Released only after fireEvent returns, so listeners run synchronously on this
                // thread and must be done with the buffer; false means nothing is rendered.
                m_encoder.releaseOutputBuffer(outputBufferIndex, false);
                // Every input buffer this class queues has flags 0, so this exit is only taken if
                // the codec emits end-of-stream on its own.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    AVerLog.w("reached end of stream unexpectedly");
                    break;      // out of while
                }
            }
        }

    }

    /**
     * Dequeues one codec input buffer at a time with a 10 ms timeout and fills it from the buffer
     * provider or from the write() slot. The timestamp queued is System.nanoTime(), a nanosecond
     * value that updatePts later detects and rebases.
     */
    private void inputBufferThreadHandler(AVerThread t) throws AVerThread.ThreadStoppedException {
        ByteBuffer encoderInputBuffer;
        ByteBuffer[] encoderInputBuffers = null;

        if (Build.VERSION.SDK_INT < 21) {
            encoderInputBuffers = m_encoder.getInputBuffers();
        }

        while (true) {
            t.checkThreadStatus();

            int inputBufferIndex = m_encoder.dequeueInputBuffer(1000 * 10);
            //in microseconds (here is 10 ms). Returns the index of an input buffer to be filled with valid data
            if (inputBufferIndex >= 0) {
                // Provider mode fills every dequeued buffer without waiting, so the provider sets
                // the input pace.
                if (m_bufferProvider != null) {
                    encoderInputBuffer = null;
                    if (encoderInputBuffers != null) {
                        encoderInputBuffer = encoderInputBuffers[inputBufferIndex];
                    } else if (Build.VERSION.SDK_INT >= 21) {
                        encoderInputBuffer = m_encoder.getInputBuffer(inputBufferIndex);
                    }

                    if (encoderInputBuffer != null) {
                        ((Buffer) encoderInputBuffer).clear();
                        // After flip, position is 0 and the limit is the byte count the provider
                        // wrote, which become the offset and size queued below.
                        m_bufferProvider.fill(encoderInputBuffer);
                        ((Buffer) encoderInputBuffer).flip();

                        m_encoder.queueInputBuffer(
                                inputBufferIndex,
                                encoderInputBuffer.position(),
                                encoderInputBuffer.limit(),
                                System.nanoTime(),
                                0);
                    }
                    continue;
                }

                try {
                    // The dequeued index stays held while waiting, so one codec input buffer is
                    // reserved until data arrives; on stop the method returns without queueing it.
                    synchronized (m_notifyLock) {
                        while (!m_bStopping && m_inputBuffer == null) {
                            m_notifyLock.wait();
                            if (m_bStopping) return;
                        }
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                encoderInputBuffer = null;
                if (encoderInputBuffers != null) {
                    encoderInputBuffer = encoderInputBuffers[inputBufferIndex];
                } else if (Build.VERSION.SDK_INT >= 21) {
                    encoderInputBuffer = m_encoder.getInputBuffer(inputBufferIndex);
                }

                if (encoderInputBuffer != null) {
                    // Read once into a local because stopEncode may null the field at any time; a
                    // null means stop got there first and this index is skipped.
                    ByteBuffer inputBuffer = m_inputBuffer;
                    if (inputBuffer == null) continue;
                    ((Buffer) encoderInputBuffer).clear();
                    // Copies the caller's remaining bytes and throws BufferOverflowException if
                    // they exceed the codec buffer's capacity. The slot is emptied and writers
                    // woken before queueing, so write() can return while the codec still holds the
                    // copy.
                    encoderInputBuffer.put(inputBuffer);
                    synchronized (m_inputBufferFreeLock) {
                        m_inputBuffer = null;
                        m_inputBufferFreeLock.notifyAll();
                    }

                    ((Buffer) encoderInputBuffer).flip();
                    // Offset 0 and size limit, because after flip the limit equals the number of
                    // bytes copied.
                    m_encoder.queueInputBuffer(
                            inputBufferIndex,
                            0,
                            encoderInputBuffer.limit(),
                            System.nanoTime(),
                            0);
                }
            } else {
                // On timeout the loop simply retries, so this logs every 10 ms while the codec has
                // no free input buffer.
                AVerLog.w("encoder input buffer not available");
            }
        }
    }

    /**
     * Video timestamps are scaled and rebased so the first frame gets 1; audio timestamps are
     * rebased to start at 0 and then respaced by AudioPtsCorrector.
     */
    private void updatePts(MediaCodec.BufferInfo info) {

        if (m_bVideoEncoder) {
            // The unit is decided once, from the first nonzero timestamp, by its distance from
            // System.nanoTime(). At most 9 digits, under one second, means it already counts
            // nanoseconds: 5,000,000,000 against 5,000,300,000 differs by 300,000, so the
            // multiplier is 1. A microsecond stamp 5,000,000 against that clock differs by
            // 4,995,300,000, ten digits, so it is scaled by 1000.
            if (info.presentationTimeUs != 0 && m_presentationTimeMultiplier == -1) {
                String diffString =
                        String.valueOf(Math.abs(info.presentationTimeUs - System.nanoTime()));
                AVerLog.v("diffString=%s (length=%d)", diffString, diffString.length());

                if (diffString.length() <= 9) {
                    m_presentationTimeMultiplier = 1l;

                } else {
                    m_presentationTimeMultiplier = 1000l;
                }
                AVerLog.v("m_presentationTimeMultiplier=%d", m_presentationTimeMultiplier);
            }

            if (m_presentationTimeMultiplier != 1) {
                info.presentationTimeUs *= m_presentationTimeMultiplier;
            }

            // Taking one less than the first scaled timestamp makes that first frame come out as 1
            // instead of 0.
            if (m_basePts == 0) {
                m_basePts = info.presentationTimeUs - 1;
            }

            info.presentationTimeUs -= m_basePts;

            if (AVerLog.isDebugging() && (++m_videoDataCount % 30) == 0) {
                AVerLog.v("Video PTS = %d ns", info.presentationTimeUs);
            }

        } else if (!m_bVideoEncoder && m_audioPtsCorrector != null) {
            // The first audio buffer becomes 0 after this subtraction, and getNextPts then
            // replaces each rebased value with its own evenly spaced sequence.
            if (m_basePts == 0) {
                m_basePts = info.presentationTimeUs;
            }
            info.presentationTimeUs -= m_basePts;
            info.presentationTimeUs = m_audioPtsCorrector.getNextPts(info.presentationTimeUs);
        }
    }

    /**
     * Blocks the writer until the input thread empties the slot or stopping is set; an interrupt
     * ends the wait early, with the buffer possibly still pending.
     */
    private void waitBufferProceeded() {
        synchronized (m_inputBufferFreeLock) {
            try {
                while (!m_bStopping && m_inputBuffer != null) {
                    m_inputBufferFreeLock.wait();
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Without a corrector, that is until setAudioFormat succeeds, nothing ever fills the slot, so
     * the buffer is dropped and waitBufferProceeded returns at once.
     */
    private void feedBufferToEncoder(ByteBuffer buffer) {
        if (m_audioPtsCorrector == null) {
            AVerLog.w("m_audioPtsCorrector is null");
            return;
        }
        // The limit, not remaining(), is taken as the byte length that sets the per-buffer
        // duration; the corrector only recomputes it when the length changes.
        m_audioPtsCorrector.setAudioBufferByteLength(buffer.limit());

        // Stored before notifying, outside m_notifyLock; the input thread reads it after waking.
        m_inputBuffer = buffer;
        synchronized (m_notifyLock) {
            m_notifyLock.notifyAll();
        }
    }

    private void setStopping(boolean bStopping) {
        this.m_bStopping = bStopping;
    }

    /**
     * This class is for audio PTS correction.<br>
     * It spaces the PTS by the duration of each audio buffer and re-estimates the interval from the elapsed time.
     */
    class AudioPtsCorrector implements IPtsGenerator {

        final String TAG = "AudioPtsCorrector";
        static final boolean DEBUG = false;

        /**
         * Spaces audio timestamps by a nanosecond interval, first derived from buffer size and
         * then re-estimated every 20 buffers from wall-clock time elapsed since the first buffer.
         */
        long m_audioDataLength = 0;
        long m_audioDataInterval = 0;
        long m_audioDataPreviousInterval = 0;
        long m_audioPreviousPts = 0;
        int m_audioSampleRate = 0;
        int m_audioChannelNumber = 0;
        long m_audioFirstPts = -1;

        /**
         * 1 marks the not-started state that getNextPts checks and clear() restores.
         */
        long m_audioSortedPts = 1;
        int m_audioDataCount = 0;
        long m_audioStartTime = 0;

        /**
         * Number of buffers between interval re-estimates.
         */
        final int AUDIO_CALCULATE_INTERVAL = 20;
        /**
         * Number of future buffers over which calculateInterval spreads the gap between elapsed
         * time and the timestamp span.
         */
        final int AUDIO_GROUP_COUNT = 100;

        AudioPtsCorrector(int sampleRate, int channelNumber) {
            m_audioSampleRate = sampleRate;
            m_audioChannelNumber = channelNumber;
        }

        @Override
        public void clear() {
            m_audioDataLength = 0;
            m_audioDataPreviousInterval = 0;
            m_audioPreviousPts = 0;
            m_audioFirstPts = -1;

            m_audioSortedPts = 1;
            m_audioDataCount = 0;
            m_audioStartTime = 0;
            m_audioDataInterval = 0;
        }

        /**
         * Resetting the interval to the size-based value discards any time-based re-estimate, so a
         * change in buffer size restarts spacing from the nominal duration.
         */
        void setAudioBufferByteLength(int length) {
            if (this.m_audioDataLength != length) {
                this.m_audioDataLength = length;
                m_audioDataInterval = getAudioDataMinimalInterval(length);

                m_audioDataPreviousInterval = m_audioDataInterval;
            }
        }

        /**
         * Turns a count of 16-bit samples into bytes by doubling.
         */
        void setAudioBufferShortLength(int length) {
            setAudioBufferByteLength(length << 1);
        }

        /**
         * The argument, the rebased timestamp of the current buffer, is only used on the first
         * call to seed the sequence; each later result is the previous one plus the current
         * interval. At 23,219,954 ns per buffer, a first argument of 0 returns 0 and the second
         * call returns 23,219,954 whatever is passed.
         */
        @Override
        public long getNextPts(long length) {
            // Starting one interval early means the increment below makes the first result equal
            // the first argument.
            if (m_audioSortedPts == 1) {
                m_audioSortedPts = (length - m_audioDataInterval);
                m_audioStartTime = System.nanoTime();
            }

            m_audioSortedPts += m_audioDataInterval;

            if (m_audioFirstPts < 0) {
                m_audioFirstPts = m_audioSortedPts;
            }

            // At the 20th, 40th and every later multiple of 20, the interval is replaced by the
            // time-based estimate.
            if ((++m_audioDataCount % AUDIO_CALCULATE_INTERVAL) == 0) {
                m_audioDataInterval = calculateInterval();
            }

            return m_audioSortedPts;
        }

        /**
         * Assumes 16-bit samples: bytes shifted right by one give samples, divided by channels and
         * sample rate give seconds, returned as nanoseconds. For 4096 bytes, 2 channels and 44100
         * Hz: 2048 samples, 1024 per channel, 1024 / 44100 = 0.0232199 s, so 23,219,954 ns.
         */
        long getAudioDataMinimalInterval(int audioLength) {
            double timeInSecond = (double) (audioLength >> 1) /
                    (double) m_audioChannelNumber /
                    (double) m_audioSampleRate;

            return (long) (timeInSecond * 1000000000);
        }

        long calculateInterval() {
            long timePeriod = System.nanoTime() - m_audioStartTime;
            long ptsPeriod = m_audioSortedPts - m_audioFirstPts;
            // Extrapolates elapsed time to 100 buffers ahead and spreads its gap from the current
            // timestamp span over those buffers, pulling timestamps toward real time. At buffer 20
            // with 500,000,000 ns elapsed and a span of 19 x 23,219,954 = 441,179,126: 120 / 20 x
            // 500,000,000 = 3,000,000,000, minus the span is 2,558,820,874, divided by 100 and
            // truncated gives 25,588,208 ns.
            long interval = (long) (((m_audioDataCount + AUDIO_GROUP_COUNT) / (double) m_audioDataCount * (double) timePeriod -
                    ptsPeriod) / AUDIO_GROUP_COUNT);

            if (AVerLog.isDebugging()) {
                AVerLog.v("Audio PTS = %d ns, Interval=%d", m_audioSortedPts, interval);
            }

            return interval;
        }
    }

    /**
     * Returns a new direct buffer with a seven-byte ADTS header followed by the source bytes. The
     * header's frame length is dataLen plus 7, so dataLen should equal the source's remaining
     * bytes; more remaining bytes than dataLen make the final put throw BufferOverflowException.
     */
    public static ByteBuffer addAacAdtsHeader(ByteBuffer srcByteBuffer,
                                       int dataLen,
                                       int sampleRateIndex,
                                       int channelNumber) {
        // Only the array's length, 7, is used here; its contents are never read or written.
        int adtsLen = dataLen + m_adtsHeader.length;

        ByteBuffer dstByteBuffer = ByteBuffer.allocateDirect(adtsLen);
        /* byte 0 */
        dstByteBuffer.put((byte) 0xFF);
        /* syncword */
        /* byte 1 */

        dstByteBuffer.put((byte) 0xF9);
        /* syncword */
        /* ID: 1 (MPEG-2 AAC) */
        /* Layer: 00 */
        /* Protection Bit : 1 */
        /* byte 2 */

        int profile = 1; // note: AAC LC (object type 2) - 1
        // The profile fills the top two bits, the sample-rate index the next four, bit 1 stays 0
        // and the channel count's third bit goes in bit 0; sampleRateIndex 4 with 2 channels gives
        // 64 + 16 + 0 = 80.
        dstByteBuffer.put((byte) ((profile << 6) + (sampleRateIndex << 2) + (channelNumber >> 2)));

        /* byte 3 */
        dstByteBuffer.put((byte) (((channelNumber & 3) << 6) + (adtsLen >> 11)));
        /* byte 4 */
        dstByteBuffer.put((byte) ((adtsLen & 0x7FF) >> 3));
        /* byte 5 */
        dstByteBuffer.put((byte) (((adtsLen & 7) << 5) + 0x1F));
        /* byte 6 */
        dstByteBuffer.put((byte) 0xfc);

        // The frame length was split over bytes 3 to 5 above: dataLen 371 gives adtsLen 378, so
        // byte 3 gets 0 from 378 >> 11, byte 4 gets 47, and byte 5 gets (378 & 7) << 5 = 64 plus
        // 0x1F, or 95. This put copies the source's remaining bytes and advances its position to
        // its limit.
        dstByteBuffer.put(srcByteBuffer);
        ((Buffer) dstByteBuffer).position(0);
        // Position is 0 and the limit equals the capacity, so a caller reads header and payload
        // from the start.
        return dstByteBuffer;
    }
}
