/*
 * Turns audio blocks into a 0–100 level event by averaging the adjustVolume result over every five
 * blocks, and passes mute and dB gain to the native wrapper.
 */
package com.sollalor.audio2;

import com.sollalor.audio.AudioDataListener;
import com.sollalor.audio.AudioParams;
import com.sollalor.jni.AudioAlgorithmWrapper;
import com.sollalor.util.SingleEventHandler;

import java.nio.ByteBuffer;

public class VolumeMeter implements AudioDataListener
{
	public final SingleEventHandler<Integer> levelChanged = new SingleEventHandler<>();

	private int sampleCount = 0;
	private int sum = 0;

	@Override
	public void onFormatSet(AudioParams audioParams)
	{

	}

	@Override
	public void onAudioData(ByteBuffer data)
	{
		sum += AudioAlgorithmWrapper.adjustVolume(data, data.position(), data.limit());
		if(++sampleCount >= 5)
		{
			double db = (double)(sum / 5);
			// Maps 35 to 0 and 80 to 100; for example, five blocks summing to 300 average 60, and
			// (60-35)/45*100 gives 55.
			int result = (int)((db - 35) / 45 * 100);
			if (result < 0)
				result = 0;
			if (result > 100)
				result = 100;

			levelChanged.fireEvent(this, result);
			sampleCount = 0;
			sum = 0;
		}
	}

	public void setMute(boolean mute)
	{
		AudioAlgorithmWrapper.setMute(mute);
		if(mute)
			sum = 0;
	}

	public void setVolumeDb(int db)
	{
		// Converts dB to a linear multiplier: 6 gives about 2.0, 0 gives 1.0, and -20 gives 0.1.
		AudioAlgorithmWrapper.setVolumeMultiplier(Math.pow(10, ((double)db) / 20), 0);
	}
}
