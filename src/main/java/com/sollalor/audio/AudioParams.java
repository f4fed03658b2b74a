/*
 * Describes an audio capture format as a sample rate, a channel mode and a PCM bit depth, plus a
 * bitrate. The constructor converts Android AudioFormat constants and plain hertz values into
 * these enums. Any value it does not recognise is quietly mapped to a fallback instead of being
 * rejected.
 */
package com.sollalor.audio;

import android.media.AudioFormat;

public class AudioParams {

    public SampleRate sampleRate;
    public ChannelMode channels;
    public BitDepth bitDepth;
    /**
     * Stored as given; it is not derived from the other three fields.
     */
    public int bitrate;

	public AudioParams() {
		
	}
	
	/**
	 * Unknown inputs never fail. For example, 16000 Hz becomes SAMPLE_RATE_44100, and an
	 * unrecognised encoding becomes PCM_8BIT.
	 */
	public AudioParams(int sampleRateInHz, int channels, int audioFormat, int bitrate) {
		this.sampleRate = SampleRate.fromHertz(sampleRateInHz);
		this.channels = ChannelMode.fromConfig(channels);
		this.bitDepth = BitDepth.fromEncoding(audioFormat);
		this.bitrate = bitrate;
	}
	
	public enum ChannelMode {
		
		MONO,
		STEREO;
		
		/**
		 * Only CHANNEL_IN_STEREO yields STEREO; every other config, such as CHANNEL_IN_DEFAULT,
		 * falls through to MONO.
		 */
		public static ChannelMode fromConfig(int channelConfig) {
		    switch (channelConfig) {
		    case AudioFormat.CHANNEL_IN_MONO:
		    	return MONO;
		    case AudioFormat.CHANNEL_IN_STEREO:
		    	return STEREO;
		    }
		    return MONO;
		}
		
		public int getChannelCount() {
			switch (this) {
			case STEREO:
				return 2;
			default:
				return 1;
			}
		}
		
		@Override
		public String toString() {
			switch (this) {
			case STEREO:
				return "Stereo";
		    default:
				return "Mono";
			}
		}
	}
	
	public enum BitDepth {
		
        PCM_8BIT ((byte)8),
        PCM_16BIT ((byte)16);
 
        private byte bits = 16;
 
        BitDepth(byte bits) {
            this.bits = bits;
        }
        
        /**
         * Only ENCODING_PCM_16BIT yields PCM_16BIT; anything else, such as a float encoding, maps
         * to PCM_8BIT.
         */
        public static BitDepth fromEncoding(int encoding) {
		    switch (encoding) {
		    case AudioFormat.ENCODING_PCM_8BIT:
		    	return PCM_8BIT;
		    case AudioFormat.ENCODING_PCM_16BIT:
		    	return PCM_16BIT;
		    }
		    return PCM_8BIT;
		}
		
		@Override
		public String toString() {
			switch (this) {
			case PCM_16BIT:
				return "PCM_16BIT";
		    default:
				return "PCM_8BIT";
			}
		}
	}
	
	public enum SampleRate {
		
		SAMPLE_RATE_8000 (8000),
		SAMPLE_RATE_11025 (11025),
		SAMPLE_RATE_22050 (22050),
		SAMPLE_RATE_44100 (44100),
		SAMPLE_RATE_48000 (48000);
		
        private int hertz = 8000;
 
        SampleRate(int hertz) {
            this.hertz = hertz;
        }
        
        /**
         * Only the five listed rates match exactly; any other value, for example 32000, is treated
         * as 44100.
         */
        public static SampleRate fromHertz(int hertz) {
		    switch (hertz) {
		    case 8000:
		    	return SAMPLE_RATE_8000;
		    case 11025:
		    	return SAMPLE_RATE_11025;
		    case 22050:
		    	return SAMPLE_RATE_22050;
		    case 44100:
		    	return SAMPLE_RATE_44100;
            case 48000:
                return SAMPLE_RATE_48000;
            default:
                return SAMPLE_RATE_44100;
		    }
		}
        
        public int getHertz() { 
        	return this.hertz;
        }
		
		/**
		 * Maps each rate to a fixed integer code; for example 22050 gives 7 and 48000 gives 3.
		 */
		public int getIndex() {
			switch (this.hertz) {
			case 8000:
				return 11;
			case 11025:
				return 10;
			case 22050:
				return 7;
			case 44100:
				return 4;
            case 48000:
                return 3;
			}
			return 4;
		}
		
		@Override
		public String toString() {
			switch (this.hertz) {
			case 8000:
				return "SAMPLE_RATE_8000";
			case 11025:
				return "SAMPLE_RATE_11025";
			case 22050:
				return "SAMPLE_RATE_22050";
			case 44100:
				return "SAMPLE_RATE_44100";
            case 48000:
                return "SAMPLE_RATE_48000";
            default:
                return "SAMPLE_RATE_44100";
			}
		}
	}

	/**
	 * Produces text such as "SAMPLE_RATE_44100/PCM_16BIT/Stereo". All three enum fields must be
	 * set, because the no-arg constructor leaves them null.
	 */
	@Override
	public String toString() {
		return String.format("%s/%s/%s", sampleRate.toString(), bitDepth.toString(), channels.toString());
	}
}
