/*
 * Captures PCM audio from an AudioRecord and fans each chunk out to raw writers, listeners and
 * file writers. prepareRecorder must succeed first, because run and startRecording both use the
 * recorder it creates. After that, startRecording starts two threads. The record thread (run)
 * fills buffers taken from a pool of five direct buffers and pushes them onto filledBuffers. The
 * writer thread pops them, calls dispatchBuffer, and returns each one to freeBuffers. The volatile
 * recording flag ends both loops, and the frameListeners monitor guards all three consumer lists.
 */
package com.sollalor.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Environment;

import com.sollalor.encoder.AudioEncoder;
import com.sollalor.util.AVerLog;
import com.sollalor.util.EventHandler;
import com.sollalor.util.thread.AVerThread;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioRecorder implements Runnable {

    public final EventHandler<Short> shortEvent = new EventHandler<Short>();
    /**
     * Fired with the new value on every setRecording call, and with false again at the end of each
     * stopRecording.
     */
    public final EventHandler<Boolean> recordingEvent = new EventHandler<Boolean>();

    /**
     * Base path for output files; startRecording appends a timestamp to it for each session.
     */
    public final String outputDir = Environment.getExternalStorageDirectory().getPath() + "/AVerAudioRecorder/";

    /**
     * Besides holding listeners, this list's monitor guards fileWriters and, during dispatch,
     * rawWriters too.
     */
    protected final List<AudioDataListener> frameListeners = new ArrayList<AudioDataListener>();
    protected final List<AudioEncoder> fileWriters = new ArrayList<AudioEncoder>();
    protected final List<AudioEncoder> rawWriters = new ArrayList<AudioEncoder>();
    /**
     * Null until prepareRecorder succeeds, and again after release.
     */
    protected AudioRecord recorder;

    /**
     * Search order used by createRecorder; within each rate, 16-bit is tried before 8-bit.
     */
    private static final short[] encodings = {
            AudioFormat.ENCODING_PCM_16BIT,
            AudioFormat.ENCODING_PCM_8BIT
    };

    private static final short[] channelConfigs = {
            AudioFormat.CHANNEL_IN_STEREO,
            AudioFormat.CHANNEL_IN_MONO
    };

    /**
     * Rates are tried from highest to lowest; 48000 is not in the search list.
     */
    private static final int[] sampleRates = {
            44100, 22050, 11025, 8000
    };

    private AVerThread writerThread;
    /**
     * Volatile because the caller's thread writes it while the record and writer threads poll it.
     */
    private volatile boolean recording = false;
    /**
     * Both queues circulate the same five buffers, so a buffer is in at most one of them at a
     * time. filledBuffers also serves as the wait/notify monitor between the two threads.
     */
    private Queue<ByteBuffer> filledBuffers = new LinkedBlockingQueue<ByteBuffer>();
    private Queue<ByteBuffer> freeBuffers = new LinkedBlockingQueue<ByteBuffer>();
    private Thread recordThread;
    private short bitsPerSample = 0;
    private String fileName;
    private boolean stopping = false;
    /**
     * Only copied into AudioParams by getFormat; it does not affect how AudioRecord captures.
     */
    private int bitrate = 0;
    private boolean enabled = false;
    /**
     * Remembers the source the current recorder was built for, so that a different source forces a
     * rebuild.
     */
    private int audioSource = -1;

    /**
     * Releases the recorder and writers when the object is garbage-collected without an explicit
     * release.
     */
    @Override
    protected void finalize() throws Throwable {
        this.release();
        super.finalize();
    }

    /**
     * Reuses the existing recorder only when the source is unchanged; otherwise it frees the old
     * one before searching for a new one. A false return means no combination initialised and the
     * recorder is null.
     */
    public synchronized boolean prepareRecorder(int audioSource) {
        if (recorder == null || this.audioSource != audioSource) {
            if (recorder != null) {
                recorder.release();
            }
            recorder = createRecorder(audioSource);
            this.audioSource = audioSource;
        }
        return recorder != null;
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public void run() {
        // Each read is half the minimum buffer size in bytes. For example, a minimum of 3584 gives
        // 1792-byte buffers, or 896 16-bit samples. The AudioRecord itself was built with twice
        // the minimum.
        int nDeviceBufferSize = getBufferSize() >> 1;
        AVerLog.d("nDeviceBufferSize=%d, nProcessingShortBufferSize=%d", nDeviceBufferSize, nDeviceBufferSize >> 1);
        recorder.startRecording();
        // Leftover buffers from a previous session are dropped and a fresh pool is allocated for
        // each session.
        freeBuffers.clear();
        filledBuffers.clear();
        // pool of reusable capture buffers
        for(int i = 0; i < 5; i++){
            freeBuffers.add(ByteBuffer.allocateDirect(nDeviceBufferSize));
        }
        // Ends once stopRecording clears the flag; stopRecording then joins this thread.
        while(this.isRecording()){
            ByteBuffer buffer = freeBuffers.poll();
            // All five buffers are still held by the writer thread, so back off briefly rather
            // than spin.
            if(buffer == null){
                AVerLog.w("no free audio buffer, wait a while.");
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            int readBytes = recorder.read(buffer, buffer.capacity());
            // Zero or a negative error code: the buffer goes straight back to the pool and the
            // read is retried after 50 ms.
            if(readBytes <= 0){
                AVerLog.e("AudioRecord.read return " + readBytes);
                freeBuffers.add(buffer);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            ((Buffer) buffer).position(0);
            ((Buffer) buffer).limit(readBytes);
            // The add and the notifyAll happen under the same monitor the writer waits on, so the
            // wake-up cannot be missed.
            synchronized(filledBuffers){
                filledBuffers.add(buffer);
                filledBuffers.notifyAll();
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    public synchronized void startRecording() {
        // Ends any running session and joins its threads before reusing the shared queues and
        // fields.
        stopRecording();

        // Must be set before either thread starts, because both loops exit as soon as isRecording
        // is false.
        setRecording(true);
        // Writers and listeners receive the format before setOutputFile starts them.
        notifyFormat();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
        String currDateTime = sdf.format(new Date());
        // Each session gets a name with millisecond precision, and raw writers add a "_ori" suffix
        // to it.
        fileName = outputDir + currDateTime;
        AVerLog.d("m_fileName=" + fileName);
        setOutputFile(fileName);

        // consumes captured buffers and hands them to writers and listeners
        writerThread = new AVerThread(new AVerThread.AVerRunnable() {
            @Override
            public void run(AVerThread thread) throws AVerThread.ThreadStoppedException {
                while (isRecording()) {

                    thread.checkThreadStatus();

                    ByteBuffer buffer = null;

                    synchronized(filledBuffers){

                        // Checking the flag and waiting both happen inside the monitor, and
                        // stopRecording clears the flag inside the same monitor. So a stop can
                        // never slip in between the check and the wait. The continue re-tests the
                        // flag after every wake-up.
                        if(filledBuffers.size() <= 0){
                            try {
                                if (isRecording()) {
                                    filledBuffers.wait();
                                }
                            } catch (Exception e) {
                                AVerLog.w("warning: " + e.toString());
                            }
                            continue;
                        }
                        buffer = filledBuffers.poll();
                        if(buffer == null){
                            AVerLog.w("buffer from m_audioBufferQueue is null");
                        }
                    }

                    if(buffer != null){
                        dispatchBuffer(buffer);
                        // Returned to the pool only after every consumer has run, so consumers
                        // must not keep the buffer; the record thread will overwrite it.
                        freeBuffers.add(buffer);
                    }
                }
            }
        });
        writerThread.setThreadPriority(Thread.MAX_PRIORITY);
        writerThread.start();

        recordThread = new Thread(this);
        recordThread.start();
    }

    /**
     * Safe to call when nothing is running. Every step is null-checked, or its exceptions are
     * caught and logged.
     */
    public synchronized void stopRecording() {
        if(writerThread != null){
            writerThread.stop(false);
        }
        // Clearing the flag under the queue monitor wakes a waiting writer thread and lets it
        // observe the stop.
        synchronized(filledBuffers){
            setRecording(false);
            filledBuffers.notifyAll();
        }

        for (int i = 0, size = rawWriters.size(); i < size; i++) {
            try {
                rawWriters.get(i).stop();
            } catch (IOException e) {
                AVerLog.e(e);
            }
        }
        for (int i = 0, size = fileWriters.size(); i < size; i++) {
            try {
                fileWriters.get(i).stop();
            } catch (IOException e) {
                AVerLog.e(e);
            }
        }
        // The record thread exits after at most one more read or sleep. Any exception here,
        // including from recorder.stop() when no recorder was prepared, is logged rather than
        // thrown.
        try {
            if(recordThread != null && recordThread.isAlive()){
                recordThread.join();
            }
            recordThread = null;

            if(writerThread != null){
                writerThread.stop();
                writerThread = null;
            }

            recorder.stop();
        } catch (Exception ex) {
            AVerLog.e(ex);
        }

        // Fired even when nothing was recording, so startRecording produces a false event followed
        // by a true one.
        recordingEvent.fireEvent(this, false);
    }

    /**
     * Stops capture before freeing the AudioRecord, then stops and clears all consumers.
     */
    private synchronized void release() {
        stopRecording();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        closeFileWriters();
        closeRawWriters();
        clearFrameListeners();
    }

    public void addFrameListener(AudioDataListener frameListener) {
        synchronized (frameListeners) {
            frameListeners.add(frameListener);
        }
    }

    public void clearFrameListeners() {
        synchronized (frameListeners) {
            frameListeners.clear();
        }
    }

    /**
     * Takes the frameListeners monitor so that a writer cannot be added in the middle of a
     * dispatch.
     */
    public void addFileWriter(AudioEncoder fileWriter) {
        synchronized (frameListeners) {
            fileWriters.add(fileWriter);
        }
    }

    public void closeFileWriters() {
        synchronized (frameListeners) {
            for (int i = 0, size = fileWriters.size(); i < size; i++) {
                try {
                    fileWriters.get(i).stop();
                } catch (IOException e) {
                    AVerLog.e(e);
                }
            }
            fileWriters.clear();
        }
    }

    /**
     * Synchronises on this object, not on the frameListeners monitor that dispatchBuffer holds.
     */
    public synchronized void closeRawWriters() {
        for (int i = 0, size = rawWriters.size(); i < size; i++) {
            try {
                rawWriters.get(i).stop();
            } catch (IOException e) {
                AVerLog.e(e);
            }
        }
        rawWriters.clear();
    }

    /**
     * Built from the recorder's actual settings, so the chosen combination is reported, not the
     * one requested. Returns null before prepareRecorder succeeds.
     */
    public AudioParams getFormat() {
        if (recorder != null) {
            return new AudioParams(recorder.getSampleRate(), recorder.getChannelConfiguration(), recorder.getAudioFormat(), this.bitrate);
        } else {
            return null;
        }
    }

    /**
     * Fires the event on every call, even when the value does not change.
     */
    public void setRecording(boolean rec) {
        recording = rec;
        recordingEvent.fireEvent(this, rec);
    }

    public boolean isRecording() {
        return recording;
    }

    public void setBitrate(int bitrate) {
        AVerLog.d("Set audio bitrate = " + bitrate);
        this.bitrate = bitrate;
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * ERROR_BAD_VALUE means the device rejects this combination. The internal buffer is twice the
     * reported minimum. An instance that fails to initialise is released and null is returned so
     * the caller can move on.
     */
    private AudioRecord createAudioRecord(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat) {
        int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
            AudioRecord recorder = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSize * 2);
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                return recorder;
            recorder.release();
        } else {
            AVerLog.d("warning: getMinBufferSize return AudioRecord.ERROR_BAD_VALUE");
        }

        return null;
    }

    // tries every rate/encoding/channel combination until one initializes
    private AudioRecord createRecorder(int audioSource) {
        for (int rate : sampleRates) {
            for (short enc : encodings) {
                for (short channelConfig : channelConfigs) {
                    try {
                        AVerLog.d("Attempting rate " + rate + "Hz, bits: " + enc + ", channel: " + channelConfig);
                        AudioRecord recorder = createAudioRecord(audioSource, rate, channelConfig, enc);
                        if (recorder != null) {
                            AVerLog.d("Used rate " + rate + "Hz, bits: " + enc + ", channel: " + channelConfig);
                            return recorder;
                        }
                    } catch (Exception e) {
                        AVerLog.d(rate + " Exception, keep trying.");
                    }
                }
            }
        }

        AVerLog.e("Couldn't find any available audio setting.");
        return null;
    }

    /**
     * Does nothing when no recorder exists. Consumers are configured in the same order
     * dispatchBuffer later feeds them.
     */
    private void notifyFormat() {
        synchronized (frameListeners) {
            AudioParams format = getFormat();
            if (format != null) {
                for (int i = 0, size = rawWriters.size(); i < size; i++) {
                    rawWriters.get(i).setConfig(format);
                }
                for (int i = 0, size = frameListeners.size(); i < size; i++) {
                    frameListeners.get(i).onFormatSet(format);
                }
                for (int i = 0, size = fileWriters.size(); i < size; i++) {
                    fileWriters.get(i).setConfig(format);
                }
            }
        }
    }

    /**
     * Runs on the writer thread once per captured buffer. Every consumer gets the same buffer
     * object, in the order raw writers, listeners, file writers. This method holds the
     * frameListeners lock while dispatching.
     */
    private void dispatchBuffer(ByteBuffer buffer) {
        synchronized (frameListeners) {
            for (int i = 0, size = rawWriters.size(); i < size; i++) {
                // A failing writer is logged and skipped, so the remaining consumers still receive
                // the buffer.
                try {
                    rawWriters.get(i).write(buffer);
                } catch (IOException e) {
                    AVerLog.e(e);
                }
            }
            // Nothing rewinds the buffer between consumers, so each must leave position and limit
            // unchanged for the later ones to see the whole capture.
            for (int i = 0, size = frameListeners.size(); i < size; i++) {
                frameListeners.get(i).onAudioData(buffer);
            }
            for (int i = 0, size = fileWriters.size(); i < size; i++) {
                try {
                    fileWriters.get(i).write(buffer);
                } catch (IOException e) {
                    AVerLog.e(e);
                }
            }
        }
    }


    /**
     * Asks for the minimum size for the recorder's actual rate, channels and encoding, so a
     * recorder must exist.
     */
    private int getBufferSize() {
        return AudioRecord.getMinBufferSize(recorder.getSampleRate(), recorder.getChannelConfiguration(), recorder.getAudioFormat());
    }

    /**
     * The "_ori" suffix keeps raw files apart from file-writer output that shares the same base
     * name. A writer that fails to start is logged, and the rest are still started.
     */
    private void setOutputFile(String fileName) {
        AVerLog.d("fileName=" + fileName);
        synchronized (frameListeners) {
            for (int i = 0, size = rawWriters.size(); i < size; i++) {
                try {
                    rawWriters.get(i).start(fileName + "_ori");
                } catch (IOException e) {
                    AVerLog.e(e);
                }
            }
            for (int i = 0, size = fileWriters.size(); i < size; i++) {
                try {
                    fileWriters.get(i).start(fileName);
                } catch (IOException e) {
                    AVerLog.e(e);
                }
            }
        }
   }
}
