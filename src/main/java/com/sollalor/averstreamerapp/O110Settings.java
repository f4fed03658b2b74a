/*
 * Persists the streamer configuration in a private SharedPreferences file and exposes typed
 * getters and setters over it, covering the StreamSettings overrides plus extra app values. Each
 * setter writes its key with apply(), and each getter supplies a default, mostly from resources.
 * Encoder numbers are kept as decimal text and parsed on read, the resolution is kept as
 * WIDTHxHEIGHT text, and per-CDN values sit under keys suffixed with the server id. Instances hold
 * no state beyond the preferences handle.
 */
package com.sollalor.averstreamerapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.sollalor.screenstreamer.R;
import com.sollalor.util.RealPathUtil;

import java.util.Locale;

public class O110Settings extends StreamSettings {
	/**
	 * Video source. Value is one of {@link IAVerStreamer.EnumVideoSource}.
	 */
	private static final String PREF_VIDEO_SOURCE = "preference_videoSource";

	/**
	 * Audio source. Value is one of {@link IAVerStreamer.EnumAudioSource}.
	 */
	private static final String PREF_AUDIO_SOURCE = "preference_audioSource";

	/**
	 * Video bitrate.
	 */
	public static final String PREF_VIDEO_BITRATE = "preference_videoBitrate";
	/**
	 * Flag for a hand-set video bitrate, read by isCustomVideoBitrate with a default of false.
	 */
	private static final String PREF_CUSTOM_VIDEO_BITRATE = "pref_video_bitrate_custom";

	/**
	 * Audio bitrate.
	 */
	private static final String PREF_AUDIO_BITRATE = "preference_audioBitrate";

	/**
	 * Video resolution. Value is in the format: {WIDTH}x{HEIGHT}.
	 */
	public static final String PREF_VIDEO_RESOLUTION = "preference_resolution";

	/**
	 * Video frame rate.
	 */
	private static final String PREF_FRAME_RATE = "preference_framerate";

	/**
	 * Interval for each I-Frame.
	 */
	private static final String PREF_IFRAME_INTERVAL = "preference_iFrameInterval";

	/**
	 * Microphone audio is muted, as boolean value.
	 */
	private static final String PREF_VOLUME_MUTE = "preference_bMute";

	/**
	 * Gain adjustment (volume adjustment) for microphone audio.
	 */
	private static final String PREF_VOLUME_ADJUSTMENT = "preference_volumeAdjustment";

	/**
	 * RTMP URL of live stream. Value is an string representing RTMP URL.
	 */
	private static final String PREF_RTMP_URL = "preference_url";

	/**
	 * Bandwidth control policy.
	 */
	private static final String PREF_BANDWIDTH_POLICY = "pref_bandwidth_policy";

	/**
	 * @see #PREF_BANDWIDTH_POLICY
	 */
	private static final String PREF_BANDWIDTH_CONTROL = "preference_bandwidthControl";

	/**
	 * Privacy settings of each CDN session. Value is a CDN specific string.
	 */
	private static final String PREF_CDN_PRIVACY = "pref_cdn_privacy";

	/**
	 * Whether the personal ending is enabled.
	 */
	public static final String PREF_PERSONAL_ENABLE_ENDING = "pref_o110_personal_enable_ending";

	/**
	 * Ending file path for the personal ending.
	 * Value is a string representing file path.
	 */
	public static final String PREF_PERSONAL_PERSONAL_ENDING = "pref_o110_personal_ending_file";

	/**
	 * Whether audio is muted during a phone call. Value is in boolean.
	 */
	public static final String PREF_IN_CALL_MUTE = "pref_in_call_mute";

	/**
	 * Indicator of first use user tour.
	 * 'TRUE' if user tour has completed previously.
	 */
	private static final String PREF_TOUR_COMPLETE = "pref_tour_complete";

	/**
	 * Prefix for per-server cached titles; the server id is appended after an underscore.
	 */
	private static final String PREF_CACHED_CDN_TITLE = "pref_cached_cdn_title";

	/**
	 * Last target passed to putConnectedToBc310; the key is absent until the first call.
	 */
	private static final String PREF_LAST_CONNECTED_BC310 = "pref_last_connected_bc310";

	/**
	 * Holds a label such as "480p", not the WIDTHxHEIGHT format used by PREF_VIDEO_RESOLUTION.
	 */
	private static final String PREF_BC310_RESOLUTION = "pref_bc310_resolution";

	/**
	 * Handle to the file named by R.string.default_o110_preference_file; every accessor reads and
	 * writes through it.
	 */
	private final SharedPreferences mPreference;

	/**
	 * Private, so instances come only from getInstance; the file is opened in MODE_PRIVATE.
	 */
	private O110Settings(Context context) {
		super(context);
		mPreference = context
				.getSharedPreferences(getString(R.string.default_o110_preference_file), Context.MODE_PRIVATE);
	}

	public void setTutorialDone() {
		mPreference.edit().putBoolean(PREF_TOUR_COMPLETE, true)
			.apply();
	}

	/**
	 * Defaults to false, so the tour counts as not done until setTutorialDone has run.
	 */
	public boolean isTutorialDone() {
		return mPreference != null && mPreference.getBoolean(PREF_TOUR_COMPLETE, false);
	}

	/**
	 * Returns a new object on each call. Separate instances still see the same values because they
	 * open the same named preferences file.
	 */
	public static O110Settings getInstance(Context context) {
		return new O110Settings(context);
	}

	/**
	 * Absolute path of a SollaLor directory under the external storage root.
	 */
	public String getDumpPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/SollaLor";
	}

	/**
	 * Fixed at false and independent of any stored preference.
	 */
	public boolean getDumpEnabled() {
		return false;
	}

	/**
	 * Reads the stored constant name, defaulting to "Mic", and resolves it with the implicit
	 * Enum.valueOf(String). That lookup is case-sensitive and throws IllegalArgumentException for
	 * any text that is not an exact constant name.
	 */
	public IAVerStreamer.EnumAudioSource getAudioSource() {
		String audioSourceType = mPreference.getString(PREF_AUDIO_SOURCE,
			IAVerStreamer.EnumAudioSource.Mic.toString());
		return IAVerStreamer.EnumAudioSource.valueOf(audioSourceType);
	}

	/**
	 * Stores toString(), which equals the constant name, so getAudioSource can read it back; a
	 * null argument throws NullPointerException.
	 */
	public void setAudioSource(IAVerStreamer.EnumAudioSource audioSource) {
		mPreference.edit()
			.putString(PREF_AUDIO_SOURCE, audioSource.toString())
			.apply();
	}

	public void setStreamUrl(String streamUrl) {
		mPreference.edit().putString(PREF_RTMP_URL, streamUrl).apply();
	}

	public String getStreamUrl() {
		return mPreference.getString(PREF_RTMP_URL, null);
	}

	/**
	 * Same scheme as getAudioSource, defaulting to Camera_Facing_Back.
	 */
	public IAVerStreamer.EnumVideoSource getVideoSource() {
		final String videoSourceType = mPreference.getString(PREF_VIDEO_SOURCE,
			IAVerStreamer.EnumVideoSource.Camera_Facing_Back.toString());
		return IAVerStreamer.EnumVideoSource.valueOf(videoSourceType);
	}

	public void setVideoSource(IAVerStreamer.EnumVideoSource videoSource) {
		mPreference.edit().putString(PREF_VIDEO_SOURCE, videoSource.toString()).apply();
	}

	/**
	 * Stores the value as text; a null Integer throws NullPointerException at toString().
	 */
	public void setVideoBitrate(Integer videoBitrate) {
		mPreference.edit()
			.putString(PREF_VIDEO_BITRATE, videoBitrate.toString())
			.apply();
	}

	@Override public void putVideoBitrate(int videoBitrate) {
			setVideoBitrate(videoBitrate);
	}

	/**
	 * Parses the stored string, falling back to R.string.default_o110_video_bitrate. Non-numeric
	 * text makes parseInt throw NumberFormatException, and the frame-rate and I-frame getters
	 * behave the same way.
	 */
	@Override public int getVideoBitrate() {
		return Integer.parseInt(
			mPreference.getString(PREF_VIDEO_BITRATE,
				getString(R.string.default_o110_video_bitrate)));
	}

	@Override public void setAudioBitrate(Integer audioBitrate) {
		mPreference.edit()
			.putString(PREF_AUDIO_BITRATE, audioBitrate.toString())
			.apply();
	}

	@Override public int getAudioBitrate() {
		return Integer
			.parseInt(mPreference.getString(PREF_AUDIO_BITRATE,
				getString(R.string.default_o110_audio_bitrate)));
	}

	public void setFrameRate(Integer videoFrameRate) {
		mPreference.edit()
			.putString(PREF_FRAME_RATE, videoFrameRate.toString())
			.apply();
	}

	public int getFrameRate() {
		return Integer.parseInt(
			mPreference.getString(PREF_FRAME_RATE,
				getString(R.string.default_o110_video_frame_rate)));
	}

	public void setIFrameInterval(Integer iFrameInterval) {
		mPreference.edit()
			.putString(PREF_IFRAME_INTERVAL, iFrameInterval.toString())
			.apply();
	}

	/**
	 * Writes the same key as setIFrameInterval, so the overridden name and the local name always
	 * agree.
	 */
	@Override public void putVideoIFrame(int videoIFrame) {
		setIFrameInterval(videoIFrame);

	}

	public int getIFrameInterval() {
		return Integer.parseInt(
			mPreference.getString(PREF_IFRAME_INTERVAL,
				getString(R.string.default_o110_video_iframe)));
	}

	@Override public int getVideoIFrame() {
		return getIFrameInterval();
	}

	/**
	 * Formats with Locale.US so the digits stay ASCII; for example, 1280 and 720 become
	 * "1280x720".
	 */
	public void setVideoResolution(int videoWidth, int videoHeight) {
		String resolution = String.format(Locale.US, "%dx%d", videoWidth,
			videoHeight);
		putVideoResolution(resolution);
	}

	@Override public void putVideoResolution(String videoResolution) {
		mPreference.edit()
			.putString(PREF_VIDEO_RESOLUTION, videoResolution)
			.apply();
	}

	@Override public String getVideoResolution() {
		return mPreference.getString(PREF_VIDEO_RESOLUTION,
			getString(R.string.default_o110_video_resolution));
	}

	/**
	 * Splits the stored text on "x", so "1280x720" gives Size(1280, 720). Any other number of
	 * parts, such as "720p", or a non-numeric part yields Size(0, 0) instead of an exception.
	 */
	public IAVerStreamer.Size getVideoResolutionSize() {
		String resolution = getVideoResolution();
		try {
			String[] dimensions = resolution.split("x");
			if (dimensions.length == 2) {
				int width = Integer.parseInt(dimensions[0]);
				int height = Integer.parseInt(dimensions[1]);
				return new IAVerStreamer.Size(width, height);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return new IAVerStreamer.Size(0, 0);
	}

	/**
	 * Returns the shorter side, for example 720 for both 1280x720 and 720x1280, and 0 when the
	 * stored resolution cannot be parsed.
	 */
	@Override public int getVideoResolutionSmallestWidth() {
		IAVerStreamer.Size size = getVideoResolutionSize();
		return Math.min(size.width, size.height);

	}

	@Override public void setMicrophoneMute(boolean isMute) {
		mPreference.edit().putBoolean(PREF_VOLUME_MUTE, isMute).apply();
	}

	@Override public boolean getMicrophoneMute() {
		return mPreference.getBoolean(PREF_VOLUME_MUTE,
			getBoolean(R.bool.default_o110_audio_mute));
	}

	/**
	 * The key is the prefix, a hyphen and the server id, for example pref_cdn_privacy-5. A null
	 * privacy removes the entry so that the default applies again.
	 */
	@Override public void putCdnPrivacy(int cdnServerId, String privacy) {
		String key = String.format(Locale.US, "%s-%d", PREF_CDN_PRIVACY,
			cdnServerId);

		SharedPreferences.Editor prefs = mPreference.edit();
		if (privacy == null) {
			prefs.remove(key);
		} else {
			prefs.putString(key, privacy);
		}
		prefs.apply();
	}

	/**
	 * Only server ids 1 and 5 are read, each with its own resource default. Any other id returns
	 * null even if putCdnPrivacy stored a value for it.
	 */
	@Override public String getCdnPrivacy(int cdnServerId) {
		String key = String.format(Locale.US, "%s-%d",
			PREF_CDN_PRIVACY, cdnServerId);
		switch (cdnServerId) {
		case 1:
			return mPreference.getString(key,
				getString(R.string.default_preference_o110_youtube_privacy));
		case 5:
			return mPreference.getString(key,
				getString(R.string.default_preference_facebook_privacy));
		default:
			return null;
		}
	}

	/**
	 * Both the resource feature flag and the stored choice must be true; with the feature flag
	 * off, this returns false whatever was stored.
	 */
	@Override public boolean isPersonalEndingEnabled() {
		return getBoolean(R.bool.feature_enable_o110_stream_ending)
			&& mPreference.getBoolean(PREF_PERSONAL_ENABLE_ENDING,
			getBoolean(R.bool.default_preference_o110_personal_enable_ending));
	}

	@Override public void setPersonalEndingEnabled(boolean enabled) {
		mPreference.edit().putBoolean(PREF_PERSONAL_ENABLE_ENDING, enabled)
			.apply();
	}

	/**
	 * Resolves the Uri to a file-system path with RealPathUtil. When the result is null or empty,
	 * the key is removed, so getPersonalEndingFile then returns null.
	 */
	@Override public void setPersonalEndingFile(Uri file) {
		String real_path = RealPathUtil.getPath(getContext(), file);
		SharedPreferences.Editor edit = mPreference.edit();
		if (real_path == null || real_path.isEmpty()) {
			edit.remove(PREF_PERSONAL_PERSONAL_ENDING);
		} else {
			edit.putString(PREF_PERSONAL_PERSONAL_ENDING, real_path);
		}
		edit.apply();
	}

	@Override public String getPersonalEndingFile() {
		return mPreference.getString(PREF_PERSONAL_PERSONAL_ENDING, null);
	}

	@Override public void setBandwidthControlEnabled(boolean enabled) {
		mPreference.edit().putBoolean(PREF_BANDWIDTH_CONTROL, enabled).apply();
	}

	/**
	 * Stored as an int, defaulting to the BANDWIDTH_POLICY_DEFAULT constant.
	 */
	@Override public int getBandwidthControlPolicy() {
		return mPreference.getInt(PREF_BANDWIDTH_POLICY, BANDWIDTH_POLICY_DEFAULT);
	}

	@Override public void putBandwidthControlPolicy(int policy) {
		mPreference.edit().putInt(PREF_BANDWIDTH_POLICY, policy).apply();
	}

	@Override public boolean getBandwidthControlEnabled() {
		return mPreference.getBoolean(PREF_BANDWIDTH_CONTROL,
			getBoolean(R.bool.default_o110_auto_video_bitrate));
	}

	@Override public void setVolumeAdjustment(int volumeAdjustment) {
			mPreference.edit().putInt(PREF_VOLUME_ADJUSTMENT, volumeAdjustment)
				.apply();
	}

	@Override public int getVolumeAdjustment() {
		return mPreference.getInt(PREF_VOLUME_ADJUSTMENT,
			getInteger(R.integer.default_o110_audio_gain_adjustment));
	}

	@Override public boolean isCustomVideoBitrate() {
		return mPreference.getBoolean(PREF_CUSTOM_VIDEO_BITRATE, false);
	}

	@Override public void putCustomVideoBitrate(boolean isCustom) {
		mPreference.edit().putBoolean(PREF_CUSTOM_VIDEO_BITRATE, isCustom)
			.apply();
	}

	/**
	 * The key uses an underscore separator, for example pref_cached_cdn_title_1; a null or empty
	 * title removes the entry.
	 */
	public void putCachedCdnTitle(int serverId, String title) {
		String key = String.format(Locale.US, "%s_%d", PREF_CACHED_CDN_TITLE, serverId);
		SharedPreferences.Editor ed = mPreference.edit();
		if (title == null || title.isEmpty()) {
			ed.remove(key);
		} else {
			ed.putString(key, title);
		}
		ed.apply();
	}

	public String getCachedCdnTitle(int serverId) {
		return getCachedCdnTitle(serverId, null);
	}

	/**
	 * Every server id reads its own key and falls back to defTitle when nothing is stored.
	 */
	public String getCachedCdnTitle(int serverId, String defTitle) {
		String key = String.format(Locale.US, "%s_%d", PREF_CACHED_CDN_TITLE, serverId);
		switch (serverId) {
		case 1:
			return mPreference.getString(key, defTitle);
		default:
			return mPreference.getString(key, defTitle);
		}
	}

	public void putInCallMute(boolean mute) {
		mPreference.edit().putBoolean(PREF_IN_CALL_MUTE, mute).apply();
	}

	public boolean isInCallMute() {
		return mPreference.getBoolean(PREF_IN_CALL_MUTE, false);
	}

	/**
	 * A null target is stored as an empty string, so after any call getLastConnectedBc310 returns
	 * a non-null value.
	 */
	public void putConnectedToBc310(String target) {
		mPreference.edit().putString(PREF_LAST_CONNECTED_BC310, target != null ? target : "").apply();
	}

	public String getLastConnectedBc310() {
		return mPreference.getString(PREF_LAST_CONNECTED_BC310, null);
	}

	/**
	 * True once putConnectedToBc310 has run at least once, even with a null or empty target.
	 */
	@Deprecated
	public boolean hasEverConnectedToBc310() {
		return getLastConnectedBc310() != null;
	}

	public void putBc310VideoResolution(String resolution) {
		mPreference.edit().putString(PREF_BC310_RESOLUTION, resolution).apply();
	}

	/**
	 * Defaults to the label "480p" when nothing has been stored.
	 */
	public String getBc310VideoResolution() {
		return mPreference.getString(PREF_BC310_RESOLUTION, "480p");
	}
}
