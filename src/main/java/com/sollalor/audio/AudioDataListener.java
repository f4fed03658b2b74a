/*
 * Callback contract for receiving captured audio buffers and their format.
 */
package com.sollalor.audio;

import java.nio.ByteBuffer;

public interface AudioDataListener {
    void onAudioData(ByteBuffer buffer);

    void onFormatSet(AudioParams format);
}
