/*
 * Encodes raw PCM into AAC through SollaLorCodec and streams each output buffer to the native
 * stream wrapper. Both encoded frames and the codec config buffer go through sendAacFrame. That
 * method prepends an ADTS header built from the stored AudioParams and sends the data with its
 * presentation time. setConfig must come before start, because start and every sent frame read
 * config.
 */
package com.sollalor.encoder;

import com.sollalor.audio.AudioParams;
import com.sollalor.jni.AVerStreamWraper;
import com.sollalor.util.AVerLog;
import com.sollalor.util.SollaLorCodec;
import com.sollalor.util.SingleEventHandler;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AacEncoder implements AudioEncoder
{
	private SollaLorCodec codec = null;
	private AudioParams config;
	private final AVerStreamWraper streamWrapper = new AVerStreamWraper();

	public AacEncoder()
	{
		// Uses a base PTS of 0.
		this(0);
	}

	public AacEncoder(long basePts)
	{
		codec = new SollaLorCodec(basePts);
		codec.onSurfaceBuffer.set(new SingleEventHandler.IEvent<SollaLorCodec.SurfaceBuffer>()
		{
			@Override
			public void invoke(Object sender, SollaLorCodec.SurfaceBuffer surfaceBuffer)
			{
				sendAacFrame(surfaceBuffer);
			}
		});
		codec.onCodecConfig.set(new SingleEventHandler.IEvent<SollaLorCodec.SurfaceBuffer>()
		{
			@Override
			public void invoke(Object sender, SollaLorCodec.SurfaceBuffer codecConfig)
			{
				sendAacFrame(codecConfig);
			}
		});

		streamWrapper.setCaptureAudio(true);
	}

	@Override
	public synchronized void start(String filePath)
	{
		try
		{
			// the unreachable throw keeps the IOException handler valid for the compiler
			if (false)
			{
				throw (IOException) null;
			}
			// Stops any running encode first, so start can be called again to restart.
			stop();
		}
		catch(IOException e)
		{
			AVerLog.e(e);
		}
		try
		{
			if (false)
			{
				throw (IOException) null;
			}
			// filePath is not used; output goes only to the stream wrapper.
			codec.setAudioFormat("audio/mp4a-latm",
								 config.sampleRate.getHertz(),
								 config.channels.getChannelCount(),
								 config.bitrate);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		codec.startEncode();
	}

	@Override
	public void setConfig(AudioParams audioParams)
	{
		this.config = audioParams;
	}

	@Override
	public void write(ByteBuffer data)
	{
		codec.write(data);
	}

	@Override
	public synchronized void stop()
	{
		codec.stopEncode();
	}

	private void sendAacFrame(SollaLorCodec.SurfaceBuffer surfaceBuffer)
	{
		try
		{
			ByteBuffer data = SollaLorCodec.addAacAdtsHeader(surfaceBuffer.buffer,
															  surfaceBuffer.bufferInfo.size,
															  config.sampleRate.getIndex(),
															  config.channels.getChannelCount());

			streamWrapper.setAudioPts(surfaceBuffer.bufferInfo.presentationTimeUs);
			// Sends the buffer, with its header added, from its position to its limit; any
			// exception is printed and that frame is dropped.
			streamWrapper.sendAudioBuffer(0,
										  data,
										  data.position(),
										  data.limit());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
