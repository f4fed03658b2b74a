/*
 * Audio encoder contract: setConfig supplies the format, start begins encoding, write feeds raw
 * data, and stop ends encoding.
 */
package com.sollalor.encoder;

import com.sollalor.audio.AudioParams;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface AudioEncoder
{
	void start(String filePath) throws IOException;
	void setConfig(AudioParams audioParams);
	void write(ByteBuffer data) throws IOException;
	void stop() throws IOException;
}
