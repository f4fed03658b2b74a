/*
 * The tests drive the real capture chain under Robolectric with a fake microphone: the shadowed
 * AudioRecord fills each read with TONE. The first test checks that the meter's gain and mute
 * change what the encoders and the level event receive. The second checks that AAC frames make the
 * stream engine send data. Each test starts from the recorder prepared in the @Before method. It
 * ends in @After, which stops the recorder and puts the meter back to unmuted 0 dB.
 */
package com.sollalor.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaRecorder;

import com.sollalor.audio2.VolumeMeter;
import com.sollalor.averstreamerapp.IAVerStreamer;
import com.sollalor.encoder.AacEncoder;
import com.sollalor.encoder.AudioEncoder;
import com.sollalor.jni.AVerStreamWraper;
import com.sollalor.stream.publish.StreamParameters.ParameterKey;
import com.sollalor.stream.publish.StreamPublisher;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The microphone path as the streamer joins it: AudioRecorder hands each captured buffer to the
 * VolumeMeter (which scales or mutes it in place through AudioAlgorithmWrapper) and then to the
 * encoders; AacEncoder's frames go to the stream engine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCaptureTest {
    private static final short TONE = 1000;

    private AudioRecorder recorder;
    private final VolumeMeter volume = new VolumeMeter();

    @Before
    public void microphonePlaysATone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                ByteBuffer pcm = buffer.order(ByteOrder.nativeOrder());
                // Fills whole 16-bit samples only: a 1023-byte request is filled and reported as
                // 1022.
                int bytes = sizeInBytes & ~1;
                for (int i = 0; i < bytes; i += 2) {
                    pcm.putShort(i, TONE);
                }
                try {
                    // Paces reads at about one buffer per 5 ms, so the capture thread does not
                    // spin.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return bytes;
            }
        });
        recorder = new AudioRecorder();
        recorder.addFrameListener(volume);
        // Setup fails the test at once if the recorder cannot prepare the microphone source.
        assertTrue(recorder.prepareRecorder(MediaRecorder.AudioSource.MIC));
    }

    @After
    public void stop() {
        recorder.stopRecording();
        recorder.closeFileWriters();
        volume.setMute(false);
        volume.setVolumeDb(0);
    }

    @Test
    public void volumeAndMuteReachTheEncodersAndTheMeter() throws Exception {
        final BlockingQueue<Short> firstSamples = new LinkedBlockingQueue<>();
        recorder.addFileWriter(new AudioEncoder() {
            public void start(String filePath) {}
            public void setConfig(AudioParams audioParams) {}
            public void write(ByteBuffer data) {
                // The absolute get at position() reads the first sample of each buffer without
                // moving its position.
                firstSamples.add(data.order(ByteOrder.nativeOrder()).getShort(data.position()));
            }
            public void stop() {}
        });
        final BlockingQueue<Integer> levels = new LinkedBlockingQueue<>();
        volume.levelChanged.set((sender, level) -> levels.add(level));

        // +6 dB is a gain of 10^(6/20) ≈ 1.995, so TONE 1000 arrives as 1995.
        volume.setVolumeDb(6);
        recorder.startRecording();
        assertEquals(1995, (short) firstSamples.poll(5, TimeUnit.SECONDS));
        // A steady nonzero tone must give a positive level.
        assertTrue(levels.poll(5, TimeUnit.SECONDS) > 0);

        volume.setMute(true);
        // Buffers captured before mute are still queued, so arrives skips them until a zeroed
        // sample and a zero level show up.
        assertTrue(arrives(firstSamples, (short) 0));
        assertTrue(arrives(levels, 0));
    }

    /** Whether the value comes through the queue within 5 s (earlier values are skipped). */
    private static <T> boolean arrives(BlockingQueue<T> queue, T value) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            // poll returns null on each 100 ms timeout, which never equals value, so the loop
            // tries again until the 5 s deadline.
            if (value.equals(queue.poll(100, TimeUnit.MILLISECONDS))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void encodedAudioReachesTheStreamEngine() throws Exception {
        // The device's AAC encoder: Robolectric's codec, with input buffers large enough for
        // a capture buffer.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(
                64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        StreamPublisher publisher = new StreamPublisher();
        publisher.setParameter(ParameterKey.ENUM_PARAMETER_AUDIO, IAVerStreamer.EnumAudioSource.Mic);
        // Publishes microphone audio to a local RTMP address at 1280×720, 2 Mb/s and 30 fps. The
        // AAC encoder is added to the recorder after the publisher has started.
        publisher.startUrl("rtmp://localhost/live/key", 1280, 720, 2000000, 30);
        recorder.setBitrate(128000);
        recorder.addFileWriter(new AacEncoder(0));
        AVerStreamWraper engine = new AVerStreamWraper();
        try {
            recorder.startRecording();
            long deadline = System.currentTimeMillis() + 5000;
            // Polls every 20 ms, for up to 5 s, until the engine reports a nonzero send bitrate.
            while (engine.getAverageSendBitrate() == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertTrue(engine.getAverageSendBitrate() > 0);
            assertEquals(IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_NORMAL,
                    IAVerStreamer.EnumRtmpStatus.valueOf(engine.getRtmpStatus()));
        } finally {
            // Placed in finally so a failed assertion still stops the publisher.
            publisher.stop();
        }
    }
}
