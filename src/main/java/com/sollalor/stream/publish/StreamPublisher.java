/*
 * Drives one AVerStreamWraper for publishing. Each start method runs init, a pipeline builder and
 * start, in that order. writeVideo hands encoded MediaCodec output to the native sender, and stop
 * halts it. setParameter only changes wrapper fields that the builders read, so its settings take
 * effect at the next start call.
 */
package com.sollalor.stream.publish;

import android.media.MediaCodec;

import com.sollalor.averstreamerapp.IAVerStreamer;
import com.sollalor.jni.AVerStreamWraper;

import java.io.IOException;
import java.nio.ByteBuffer;

public class StreamPublisher implements StreamParameters{
    private final AVerStreamWraper  streamer = new AVerStreamWraper();
    private volatile boolean        running = true;

    public void  startUrl (String rtmpUrl, int previewW, int previewH, int bitrate, int frameRate) throws IOException {
        streamer.init();
        streamer.setUrl(rtmpUrl, previewW, previewH, bitrate, frameRate);
        streamer.start();
        running = true;
    }

    public void  startSocketServer(int previewW, int previewH, int bitrate, int frameRate) throws IOException {
        streamer.init();
        streamer.setAsSocketServer(previewW, previewH, bitrate, frameRate);
        streamer.start();
        running = true;
    }


    public void  writeVideo(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        try {
            // Codec-config buffers are sent with timestamp 0, and all others with their
            // presentation time in microseconds.
            if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0){
                streamer.setVideoPts(0);
            }
            else {
                streamer.setVideoPts(bufferInfo.presentationTimeUs);
            }
            // Any exception is printed and swallowed, so a failed send never reaches the caller.
            streamer.sendVideoBuffer(0, buffer, bufferInfo.offset, bufferInfo.size);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void  stop() throws IOException {
        running = false;
        streamer.stop();
    }

    /**
     * Returns 0 in every case. For the audio key the value is cast unchecked: anything other than
     * an EnumAudioSource throws ClassCastException, and null throws NullPointerException at the
     * switch.
     */
    public int setParameter(ParameterKey key, Object value) {
        switch (key) {
            case ENUM_PARAMETER_DUMP:
                // A value of the wrong type is ignored here and at the path key.
                if(value instanceof  Boolean)
                    streamer.setDumpOutput((boolean)value);
                break;
            case ENUM_PARAMETER_DUMP_PATH:
                if(value instanceof  String)
                    streamer.setDumpOutput(value.toString());
                break;
            case ENUM_PARAMETER_AUDIO:
                IAVerStreamer.EnumAudioSource audioSource =  (IAVerStreamer.EnumAudioSource)value;
                switch (audioSource){
                    // Only None turns audio off; every other source turns it on.
                    case None:
                        streamer.setCaptureAudio(false);
                        break;
                    default:
                        streamer.setCaptureAudio(true);
                        break;
                }
                break;
            default:
                break;
        }

        return 0;
    }
}
