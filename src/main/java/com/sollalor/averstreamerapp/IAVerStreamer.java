/*
 * Declares the streaming-control contract (stream URL, encoder parameters, audio and video
 * sources, preview, light, hardware encoders, broadcast start and stop) along with the nested
 * enums and the Size value type used as its arguments and results. Each enum pairs a constant with
 * an int code, and a static valueOf(int) maps a code back to its constant. The fallback for an
 * unknown code differs by enum: null, NOT_SUPPORTED, RTMP_STATUS_UNKNOWN or SURFACE. The two
 * source enums print their exact constant names, so stored text can be resolved back to the same
 * constant.
 */
package com.sollalor.averstreamerapp;

import java.util.List;

public interface IAVerStreamer {

	/**
	 * Audio input choices. Their codes are not consecutive (0, 1, 5, 6), so lookups use explicit
	 * switches instead of ordinal().
	 */
	public enum EnumAudioSource {
		None(0), Mic(1), Camcoder(5), Voice(6);

		private int value = 0;

		private EnumAudioSource(int value) {
			this.value = value;
		}

		/**
		 * Overloads the implicit valueOf(String) by taking a code. Any code other than 0, 1, 5 or
		 * 6 returns null, so callers must check for null; for example, valueOf(2) is null.
		 */
		public static EnumAudioSource valueOf(int value) {
			switch (value) {
			case 0:
				return None;
			case 1:
				return Mic;
			case 5:
				return Camcoder;
			case 6:
				return Voice;
			default:
				return null;
			}
		}

		/**
		 * Matches without regard to case, so "mic" gives Mic. Unrecognised text returns null, and
		 * a null argument throws NullPointerException at equalsIgnoreCase.
		 */
		public static EnumAudioSource parse(String source) {
			if (source.equalsIgnoreCase("None")) {
				return None;
			} else if (source.equalsIgnoreCase("Mic")) {
				return Mic;
			} else if (source.equalsIgnoreCase("Camcoder")) {
				return Camcoder;
			} else if (source.equalsIgnoreCase("Voice")) {
				return Voice;
			}

			return null;
		}

		public int toValue() {
			return this.value;
		}

		/**
		 * Returns exactly the constant name, which the implicit valueOf(String) accepts, so a
		 * stored toString() value resolves back to the same constant.
		 */
		@Override
		public String toString() {
			switch (this.value) {
			case 0:
				return "None";
			case 1:
				return "Mic";
			case 5:
				return "Camcoder";
			case 6:
				return "Voice";
			default:
				return null;
			}
		}
	}

	/**
	 * Video input choices, with codes 0 to 2 matching their declaration order.
	 */
	public enum EnumVideoSource {
		Camera_Facing_Back(0), Camera_Facing_Front(1), Screen(2);

		private int value = 0;

		private EnumVideoSource(int value) {
			this.value = value;
		}

		/**
		 * Codes outside 0 to 2 return null, for example valueOf(3).
		 */
		public static EnumVideoSource valueOf(int value) {
			switch (value) {
			case 0:
				return Camera_Facing_Back;
			case 1:
				return Camera_Facing_Front;
			case 2:
				return Screen;
			default:
				return null;
			}
		}

		/**
		 * Matches the constant names without regard to case; unrecognised text gives null.
		 */
		public static EnumVideoSource parse(String videoSource) {
			if (videoSource.equalsIgnoreCase("Camera_Facing_Back")) {
				return Camera_Facing_Back;
			} else if (videoSource.equalsIgnoreCase("Camera_Facing_Front")) {
				return Camera_Facing_Front;
			} else if (videoSource.equalsIgnoreCase("Screen")) {
				return Screen;
			}

			return null;
		}

		public int toValue() {
			return this.value;
		}

		@Override
		public String toString() {
			switch (this.value) {
			case 0:
				return "Camera_Facing_Back";
			case 1:
				return "Camera_Facing_Front";
			case 2:
				return "Screen";
			default:
				return null;
			}
		}
	}

	/**
	 * Streaming state, where valueOf returns null for any code outside 0 to 3.
	 */
	public enum EnumStreamingStatus {
		IDLE(0), CANNOT_STREAM(1), DROP_FRAME(2), SMOOTH(3);
		private int value = 0;

		private EnumStreamingStatus(int value) {
			this.value = value;
		}

		public static EnumStreamingStatus valueOf(int status) {
			switch (status) {
			case 0:
				return IDLE;
			case 1:
				return CANNOT_STREAM;
			case 2:
				return DROP_FRAME;
			case 3:
				return SMOOTH;
			default:
				return null;
			}
		}

		public int value() {
			return this.value;
		}

		/**
		 * Unlike the source enums, the text carries a STREAMING_STATUS_ prefix, so the implicit
		 * valueOf(String) does not accept it.
		 */
		@Override
		public String toString() {
			switch (this.value) {
			case 0:
				return "STREAMING_STATUS_IDLE";
			case 1:
				return "STREAMING_STATUS_CANNOT_STREAM";
			case 2:
				return "STREAMING_STATUS_DROP_FRAME";
			case 3:
				return "STREAMING_STATUS_SMOOTH";
			default:
				return null;
			}
		}
	}

	public enum EnumLightStatus {
		OFF(0),

		ON(1),

		NOT_SUPPORTED(2);

		private int value = 0;

		private EnumLightStatus(int value) {
			this.value = value;
		}

		/**
		 * Any unrecognised code, whether negative or above 2, falls back to NOT_SUPPORTED, so this
		 * lookup never returns null.
		 */
		public static EnumLightStatus valueOf(int status) {
			switch (status) {
			case 0:
				return OFF;
			case 1:
				return ON;
			case 2:
				return NOT_SUPPORTED;
			default:
				return NOT_SUPPORTED;
			}
		}

		public int value() {
			return this.value;
		}
	}

	public enum EnumRtmpStatus {
		// Default state, streaming is stopped or not started yet
		RTMP_STATUS_NORMAL(0),
		// Ready to stream.
		RTMP_STATUS_READY_TO_START(1611268097), // 0x600A0001

		// Wrong call sequence, the publish task is not started.
		RTMP_STATUS_TASK_NOT_START(1611268098), // 0x600A0002

		// DNS Error, the domain name cannot be resolved.
		RTMP_STATUS_NET_DNS_ERROR(-536150014), // 0xE00B0002

		// Host not reachable.
		RTMP_STATUS_NET_CONNECT_HOST_FAIL(-536150013), // 0xE00B0003

		// Low bandwidth warning message.
		RTMP_STATUS_NET_BITRATE_WARNING(-1609891836), // 0xA00B0004

		// RTMP error, this stream key is already streaming from one device.
		RTMP_STATUS_RTMP_STREAMKEY_REUSE(-536084479), // 0xE00C0001

		// The 'app' of the streaming URL is not existed on this RTMP server
		RTMP_STATUS_RTMP_APP_NOT_EXIST(-536084478), // 0xE00C0002

		// Unknown user on target streaming server
		RTMP_STATUS_RTMP_AUTH_UNKNOWN_USER(-536084477), // 0xE00C0003

		// Password fail on target streaming server
		RTMP_STATUS_RTMP_AUTH_PASSWD_FAIL(-536084476), // 0xE00C0004

		// Unknown auth mode on target streaming server
		RTMP_STATUS_RTMP_AUTH_UNKNOWN_MODE(-536084475), // 0xE00C0005

		// Target streaming server needs auth but did not provide it
		RTMP_STATUS_RTMP_AUTH_NEED_AUTH(-536084474), // 0xE00C0006

		// Failed to connect to streaming server
		RTMP_STATUS_RTMP_HANDSHAKE_FAIL(-536084473), // 0xE00C0007

		// The format of targetUrl is wrong
		RTMP_STATUS_RTMP_URL_ERROR(-536084472), // 0xE00C0008

		// Streaming expired
		RTMP_STATUS_RTMP_STREAMKEY_EXPIRE(-536084471), // 0xE00C0009

		// Unknown error
		RTMP_STATUS_UNKNOWN(-268435457); // 0xEFFFFFFF;

		private int value = 0;

		private EnumRtmpStatus(int value) {
			this.value = value;
		}

		/**
		 * Unknown status codes map to RTMP_STATUS_UNKNOWN instead of null. Each case value must
		 * stay identical to its constructor argument above, or the lookup misses that constant.
		 */
		public static EnumRtmpStatus valueOf(int rtmpStatus) {
			switch (rtmpStatus) {
			case 0:
				return RTMP_STATUS_NORMAL;
			case 1611268097:
				return RTMP_STATUS_READY_TO_START;
			case 1611268098:
				return RTMP_STATUS_TASK_NOT_START;
			case -536150014:
				return RTMP_STATUS_NET_DNS_ERROR;
			case -536150013:
				return RTMP_STATUS_NET_CONNECT_HOST_FAIL;
			case -1609891836:
				return RTMP_STATUS_NET_BITRATE_WARNING;
			case -536084479:
				return RTMP_STATUS_RTMP_STREAMKEY_REUSE;
			case -536084478:
				return RTMP_STATUS_RTMP_APP_NOT_EXIST;
			case -536084477:
				return RTMP_STATUS_RTMP_AUTH_UNKNOWN_USER;
			case -536084476:
				return RTMP_STATUS_RTMP_AUTH_PASSWD_FAIL;
			case -536084475:
				return RTMP_STATUS_RTMP_AUTH_UNKNOWN_MODE;
			case -536084474:
				return RTMP_STATUS_RTMP_AUTH_NEED_AUTH;
			case -536084473:
				return RTMP_STATUS_RTMP_HANDSHAKE_FAIL;
			case -536084472:
				return RTMP_STATUS_RTMP_URL_ERROR;
			case -536084471:
				return RTMP_STATUS_RTMP_STREAMKEY_EXPIRE;
			default:
				return RTMP_STATUS_UNKNOWN;
			}
		}

		public int value() {
			return this.value;
		}

		/**
		 * Overloads equals(Object) rather than overriding it. It is chosen only when the
		 * argument's static type is EnumRtmpStatus, and it compares codes, returning false for
		 * null.
		 */
		public boolean equals(EnumRtmpStatus other) {
			return other != null && value() == other.value();
		}
	}

	public enum EnumPreviewMode {
		TEXTURE(0), SURFACE(1);

		private int value = 0;

		private EnumPreviewMode(int value) {
			this.value = value;
		}

		public int value() {
			return this.value;
		}

		/**
		 * Only code 0 gives TEXTURE; every other value, negatives included, gives SURFACE.
		 */
		public static EnumPreviewMode valueOf(int value) {
			switch (value) {
			case 0:
				return TEXTURE;
			default:
				return SURFACE;
			}
		}
	}

	/**
	 * Mutable width and height pair compared by value, which lets it serve as a list element or
	 * hash key as long as its fields are not changed while it is stored.
	 */
	public static class Size {
		public int width;
		public int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override public boolean equals(Object target) {
			if (!(target instanceof Size)) {
				return false;
			}

			Size other = (Size)target;
			return width == other.width && height == other.height;

		}

		/**
		 * Combines both fields so that equal sizes hash equally. For example, 640x480 gives 640 *
		 * 32713 + 480 = 20936800. Int overflow wraps around and still keeps the hash consistent
		 * with equals.
		 */
		@Override public int hashCode() {
			final int prime = 32713;
			return width * prime + height;
		}
	}

	/**
	 * The remaining members configure and control the stream through the nested types above:
	 * sources as EnumVideoSource and EnumAudioSource, resolutions as Size, and state as
	 * EnumLightStatus and EnumStreamingStatus.
	 */
	public String getStreamUrl();
	public boolean setStreamUrl(String url);

	public int getBitrate();
	public void setBitrate(int bitrate);

	public int getFrameRate();
	public void setFrameRate(int frameRate);

	public int getIFrameInterval();
	public void setIFrameInterval(int iFrameInterval);

	public Size getResolution();
	public boolean setResolution(int width, int height);
	public boolean setResolution(Size resolution);

	public boolean setVideoSource(EnumVideoSource videoSource);
	public EnumVideoSource getVideoSource();
	public List<Size> getSupportedResolutions(EnumVideoSource source);

	public int getAudioBitrate();
	public void setAudioBitrate(int audioBitrate);

	public boolean setAudioSource(EnumAudioSource audioSource);
	public EnumAudioSource getAudioSource();

	public void setBandwidthControlEnabled(boolean enabled);
	public boolean getBandwidthControlEnabled();

	public boolean startBroadcast();
	public boolean stopBroadcast();

	public boolean startCameraPreview();
	public boolean stopCameraPreview();

	public boolean setLightStatus(boolean enable);
	public EnumLightStatus getLightStatus();

	public EnumStreamingStatus getStreamingStatus();

	public boolean getIsHardwareEncoderVideoEnabled();
	public void setHardwareEncoderVideoEnabled(boolean enable);

	public boolean getIsHardwareEncoderAudioEnabled();
	public void setHardwareEncoderAudioEnabled(boolean enable);

	public void setMicrophoneMute(boolean isMute);
	public boolean getMicrophoneMute();

	public double getLiveMediaBitrate();
	public double getLiveSendingBitrate();
}
