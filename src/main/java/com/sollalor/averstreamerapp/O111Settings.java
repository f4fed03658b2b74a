package com.sollalor.averstreamerapp;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.sollalor.screenstreamer.R;
import com.sollalor.util.RealPathUtil;

import java.util.Locale;

@SuppressWarnings({"WeakerAccess", "unused"})
public class O111Settings extends StreamSettings {

    /**
     * Shared preference key of o111 mode state of landscape lock
     * @see #isLandscapeLockEnabled()
     * @see #setLandscapeLockEnabled(boolean)
     */
    public static final String PREF_PERSONAL_LANDSCAPE_LOCK = "pref_personal_landscape_lock";

    /**
     * Shared preference key of personal ending state
     * @see #isPersonalEndingEnabled()
     * @see #setPersonalEndingEnabled(boolean)
     */
    public static final String PREF_PERSONAL_ENABLE_ENDING = "pref_o111_personal_enable_ending";

    /**
     * Shared preference key of personal ending file
     * @see #getPersonalEndingFile()
     * @see #setPersonalEndingFile(Uri)
     */
    public static final String PREF_PERSONAL_PERSONAL_ENDING = "pref_o111_personal_ending_file";

    /**
     * Shared preference key of video resolution
     * @see #getVideoResolution()
     * @see #putVideoResolution(String)
     */
    public static final String PREF_VIDEO_RESOLUTION = "pref_video_resolution";

    /**
     * Shared preference key of video bit rate (bps: kbps times 1024) in integer
     * @see #getVideoBitrate()
     * @see #putVideoBitrate(int)
     */
    public static final String PREF_VIDEO_BITRATE = "pref_video_bitrate";

    /**
     * Shared preference key of show user's viewer info on capture video
     * @see #isShowViewerInfo()
     * @see #putShowViewerInfo(boolean)
     */
    public static final String PREF_PERSONAL_SHOW_VIEWER_INFO = "pref_personal_show_viewer_info";

    /**
     * Shared preference key of show user's touch positions
     */
    public static final String PREF_PERSONAL_SHOW_TOUCHES = "pref_personal_show_touches";

    /**
     * Shared preference key of using custom or auto bit rate
     * @see #isCustomVideoBitrate()
     * @see #putCustomVideoBitrate(boolean)
     */
    private static final String PREF_CUSTOM_VIDEO_BITRATE = "pref_video_bitrate_custom";

    /**
     * Shared preference key of auto-change bit rate
     * @see #isDynamicVideoBitrate()
     * @see #putDynamicVideoBitrate(boolean)
     */
    private static final String PREF_AUTO_VIDEO_BITRATE = "pref_video_bitrate_auto";

    /**
     * Shared preference key of bandwidth control policy
     * @see #getBandwidthControlPolicy()
     * @see #putBandwidthControlPolicy(int)
     */
    private static final String PREF_BANDWIDTH_POLICY = "pref_bandwidth_policy";

    /**
     * Show hide quick viewers info quick button
     * @see #isShowQuickButton()
     * @see #putShowQuickButton(boolean)
     */
    public static final String PREF_PERSONAL_SHOW_QUICK_BUTTON = "pref_personal_show_quick_button";

    /**
     * Show hide chat message quick button
     * @see #isShowChatMessage()
     * @see #putShowChatMessage(boolean)
     */
    public static final String PREF_PERSONAL_SHOW_CHAT_MESSAGE = "pref_personal_cdn_chat_message";

    /**
     * Save the PROTECT IN_CALL option during streaming
     * @see #isProtectInCall()
     * @see #putProtectInCall(boolean)
     */
    public static final String PREF_PERSONAL_IN_CALL_PRIVACY = "pref_personal_in_call_privacy";


    /**
     * Key of Mute microphone state
     * @see #setMicrophoneMute(boolean)
     * @see #getMicrophoneMute()
     */
    private static final String PREF_MICROPHONE_MUTE = "pref_bMute";

    /**
     * Key of volume adjustment level
     * @see #setVolumeAdjustment(int)
     * @see #getVolumeAdjustment()
     */
    private static final String PREF_VOLUME_ADJUSTMENT = "pref_volumeAdjustment";


    /**
     * Shared preference key of video keyframe interval(seconds)
     * @see #getVideoIFrame()
     * @see #putVideoIFrame(int)
     */
    private static final String PREF_VIDEO_IFRAME = "pref_video_iframe";

    /**
     * Shared preference key of audio bit rate(kbps) in integer
     * @see #getAudioBitrate()
     */
    private static final String PREF_AUDIO_BITRATE = "pref_audio_bitrate";

    /**
     * Shared preference key of supported audio input
     * @see #getAudioSource()
     */
    private static final String PREF_AUDIO_SOURCE = "pref_audio";

    /**
     * Shared preference key of CDN privacy setting
     * @see #getCdnPrivacy(int)
     * @see #putCdnPrivacy(int, String)
     */
    private static final String PREF_CDN_PRIVACY = "pref_cdn_privacy";

    /**
     * Shared preference key of cached cdn title(stream-subject string)
     */
    private static final String PREF_CACHED_CDN_TITLE = "pref_cached_cdn_title";

    /**
     * Shared preference key of the state that control panel tutorial state
     */
    private static final String PREF_TOUR_CONTROL_COMPLETE = "pref_tour_ctrl_complete";

    /**
     * Shared preferences of default preferences
     */
    private final SharedPreferences mPreference;

    // Loads the preference file named by a string resource, so every instance built from the same
    // app context reads and writes the same stored values.
    private O111Settings(Context context) {
        super(context);
        mPreference = context.getSharedPreferences(getString(R.string.default_preference_file), Context.MODE_PRIVATE);
    }

    // Returns a new object on every call; instances share state only through the preference file.
    public static O111Settings getInstance(Context context) {
        return new O111Settings(context);
    }

    /**
     * Show the tutorial dialogs of control panel when first time start, users have to confirm to
     * close the dialogs. Then just call setControlPanelTutorialDone() to disable when users completed the
     * tutorial.
     * @see #isControlPanelTutorialDone()
     */
    public void setControlPanelTutorialDone() {
        // apply() writes to disk asynchronously; the in-memory value is visible to readers at
        // once.
        mPreference.edit().putBoolean(PREF_TOUR_CONTROL_COMPLETE, true).apply();
    }

    /**
     * See if control panel started users were completed the tutorial
     */
    public boolean isControlPanelTutorialDone() {
        // With the tutorial feature flag off, the tutorial counts as done whatever is stored.
        return !getBoolean(R.bool.feature_enable_control_panel_tutorial)
                || mPreference != null && mPreference.getBoolean(PREF_TOUR_CONTROL_COMPLETE, false);
    }

    @Override
    public String getVideoResolution() {
        return mPreference.getString(PREF_VIDEO_RESOLUTION, getString(R.string.default_preference_video_resolution));
    }

    // Every "p" is removed, not only a trailing one, and any other non-digit makes parseInt throw
    // NumberFormatException; "1080p" gives 1080.
    @Override
    public int getVideoResolutionSmallestWidth() {
        // resolution names look like "720p", strip the trailing "p"
        return Integer.parseInt(getVideoResolution().replace("p", ""));
    }

    @Override
    public void putVideoResolution(String pVideoResolution) {
        final SharedPreferences.Editor editor = mPreference.edit();
        // Null stores the resource default rather than removing the key, so the key always holds a
        // value afterwards.
        if (pVideoResolution != null)
            editor.putString(PREF_VIDEO_RESOLUTION, pVideoResolution);
        else
            editor.putString(PREF_VIDEO_RESOLUTION, getString(R.string.default_preference_video_resolution));
        editor.apply();
    }

    @Override
    public int getVideoBitrate() {
        // Bitrate is kept as a string in bps (kbps times 1024); a stored value that is not a plain
        // integer makes this throw NumberFormatException.
        return Integer.parseInt(mPreference.getString(PREF_VIDEO_BITRATE, getString(R.string.default_preference_video_bitrate)));
    }

    public String getVideoBitrateString() {
        return formatVideoBitrateString(getVideoBitrate());
    }

    public static String formatVideoBitrateString(Context context, int max) {
        // Takes bps and passes kbps as a double to the format string, dividing by 1024: 512000
        // gives 500.
        return context.getString(R.string.upload_bitrate_m, max / 1024.0);
    }

    public String formatVideoBitrateString(int max) {
        return formatVideoBitrateString(getContext(), max);
    }

    public String formatVideoBitrateString(String max) {
        return formatVideoBitrateString(getContext(), max);
    }

    public static String formatVideoBitrateString(Context context, String max) {
        // Null or empty input falls back to the default bitrate resource; any other non-numeric
        // text throws NumberFormatException.
        return formatVideoBitrateString(context, Integer.parseInt(!(null == max || max.isEmpty()) ? max : context.getString(R.string.default_preference_video_bitrate)));
    }

    @Override
    public void putVideoBitrate(int pVideoBitrate) {
        final SharedPreferences.Editor editor = mPreference.edit();
        // Zero or negative values are not stored as given; the resource default is written
        // instead.
        if (pVideoBitrate > 0) {
            editor.putString(PREF_VIDEO_BITRATE, String.valueOf(pVideoBitrate));
        } else {
            editor.putString(PREF_VIDEO_BITRATE, getString(R.string.default_preference_video_bitrate));
        }
        editor.apply();
    }

    @Override
    public boolean isCustomVideoBitrate() {
        return mPreference.getBoolean(PREF_CUSTOM_VIDEO_BITRATE, false);
    }

    @Override
    public void putCustomVideoBitrate(final boolean custom) {
        mPreference.edit().putBoolean(PREF_CUSTOM_VIDEO_BITRATE, custom).apply();
    }

    public boolean isDynamicVideoBitrate() {
        // Shares one key with getBandwidthControlEnabled and setBandwidthControlEnabled, so
        // toggling either name changes both.
        return mPreference.getBoolean(PREF_AUTO_VIDEO_BITRATE, getBoolean(R.bool.default_preference_auto_video_bitrate));
    }

    @Override
    public boolean getBandwidthControlEnabled() {
        return isDynamicVideoBitrate();
    }

    public void putDynamicVideoBitrate(boolean enabled) {
        mPreference.edit().putBoolean(PREF_AUTO_VIDEO_BITRATE, enabled).apply();
    }

    @Override
    public void setBandwidthControlEnabled(boolean enabled) {
        putDynamicVideoBitrate(enabled);
    }

    @Override
    public int getBandwidthControlPolicy() {
        // The policy is not range-checked; any int written by putBandwidthControlPolicy comes back
        // unchanged. Default is BANDWIDTH_POLICY_DEFAULT (1).
        return mPreference.getInt(PREF_BANDWIDTH_POLICY, BANDWIDTH_POLICY_DEFAULT);
    }

    @Override
    public void putBandwidthControlPolicy(int policy) {
        mPreference.edit().putInt(PREF_BANDWIDTH_POLICY, policy).apply();
    }

    public boolean isLandscapeLockEnabled() {
        return mPreference.getBoolean(PREF_PERSONAL_LANDSCAPE_LOCK, getBoolean(R.bool.default_preference_personal_landscape_lock));
    }

    public void setLandscapeLockEnabled(boolean enabled) {
        mPreference.edit().putBoolean(PREF_PERSONAL_LANDSCAPE_LOCK, enabled).apply();
    }

    /**
     * get O111 key frame interval in seconds
     *
     * @return if user had set frame interval return user-defined value in seconds otherwise return default value from resource
     */
    @Override
    public int getVideoIFrame() {
        // Stored as an int, unlike the bitrates, which are stored as strings; reading this key as
        // a string would throw ClassCastException.
        return mPreference.getInt(PREF_VIDEO_IFRAME, getInteger(R.integer.default_preference_video_iframe));
    }

    @Override
    public void putVideoIFrame(int pIFrameInterval) {
        final SharedPreferences.Editor editor = mPreference.edit();
        // Zero or negative stores the maximum interval from resources, not the default interval.
        if (pIFrameInterval > 0) {
            editor.putInt(PREF_VIDEO_IFRAME, pIFrameInterval);
        } else {
            editor.putInt(PREF_VIDEO_IFRAME, getInteger(R.integer.feature_advanced_video_iframe_max));
        }
        editor.apply();
    }

    public int getVideoFrameRate() {
        // Frame rate is not user-configurable here; it always comes from resources.
        return getContext().getResources().getInteger(R.integer.default_preference_video_frame_rate);
    }

    public boolean isSystemShowTouches() {
        // Reads the system-wide "show_touches" value; a missing value counts as off (0), and only
        // 1 counts as on.
        return Settings.System.getInt(getContext().getContentResolver(), "show_touches", 0) == 1;
    }

    public void putSystemShowTouches(boolean enabled) {
        ContentResolver contentResolver = getContext().getContentResolver();
        boolean needPermission = true;
        // From Android M (API 23) writing system settings requires a special grant checked by
        // canWrite; earlier versions need no check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getContext())) {
                needPermission = false;
            }
        } else {
            needPermission = false;
        }

        // Without the grant this only opens the system screen for granting it and does not store
        // the value; the caller has to call again once the user has granted it.
        if (needPermission) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            // NEW_TASK is required when the context is not an Activity, otherwise startActivity
            // throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } else {
            Settings.System.putInt(contentResolver, "show_touches", enabled ? 1 : 0);
        }
    }

    /**
     * If the user enabled personal page, he/she will enable the quick buttons(viewer info)
     * by default. If the user disabled personal page, then set it to false
     *
     * @return true for showing viewer info quick button on screen
     */
    public boolean isShowQuickButton() {
        return mPreference.getBoolean(PREF_PERSONAL_SHOW_QUICK_BUTTON, getBoolean(R.bool.default_preference_personal_show_quick_button));
    }

    /**
     * Show/Hide quick viewers info quick button
     *
     * @param enabled true for showing viewer info quick button on screen
     */
    public void putShowQuickButton(boolean enabled) {
        mPreference.edit().putBoolean(PREF_PERSONAL_SHOW_QUICK_BUTTON, enabled).apply();
    }

    /**
     * If the user enabled personal page, he/she will enable the quick buttons(viewer info)
     * by default. If the user disabled personal page, then set it to false
     *
     * @return true for showing viewer info on screen
     */
    public boolean isShowViewerInfo() {
        // Viewer Info only work when quick button shows
        return isShowQuickButton() && mPreference.getBoolean(PREF_PERSONAL_SHOW_VIEWER_INFO, getBoolean(R.bool.default_preference_personal_show_viewer_info));
    }

    /**
     * @param enabled true for showing viewer info on screen
     */
    public void putShowViewerInfo(boolean enabled) {
        mPreference.edit().putBoolean(PREF_PERSONAL_SHOW_VIEWER_INFO, enabled).apply();
    }

    /**
     * @return true for showing chat message on screen
     */
    public boolean isShowChatMessage() {
        // Chat message only work when quick button shows
        return isShowQuickButton() && mPreference.getBoolean(PREF_PERSONAL_SHOW_CHAT_MESSAGE, getBoolean(R.bool.default_preference_cdn_chat_message));
    }

    /**
     * Show/Hide chat message
     *
     * @param enabled true for showing chat message on screen
     */
    public void putShowChatMessage(boolean enabled) {
        mPreference.edit().putBoolean(PREF_PERSONAL_SHOW_CHAT_MESSAGE, enabled).apply();
    }

    public boolean isProtectInCall() {
        return mPreference.getBoolean(PREF_PERSONAL_IN_CALL_PRIVACY, getBoolean(R.bool.default_preference_personal_in_call_privacy));
    }

    public void putProtectInCall(boolean enabled) {
        mPreference.edit().putBoolean(PREF_PERSONAL_IN_CALL_PRIVACY, enabled).apply();
    }

    /**
     * set volume adjustment level
     *
     * @param level volume adjustment level
     */
    @Override
    public void setVolumeAdjustment(int level) {
        mPreference.edit().putInt(PREF_VOLUME_ADJUSTMENT, level).apply();
    }

    /**
     * get volume adjustment level
     *
     * @return volume adjustment level, default value from resource
     */
    @Override
    public int getVolumeAdjustment() {
        return mPreference.getInt(PREF_VOLUME_ADJUSTMENT, getInteger(R.integer.default_preference_audio_gain_adjustment));
    }

    public IAVerStreamer.EnumAudioSource getAudioSource() {
        // valueOf throws IllegalArgumentException if the stored string is not exactly the name of
        // an EnumAudioSource constant.
        return IAVerStreamer.EnumAudioSource.valueOf(mPreference.getString(PREF_AUDIO_SOURCE, getString(R.string.default_preference_audio_input)));
    }

    /**
     * set microphone mute state
     *
     * @param enable true for mute audio, false for audio aired on the air.
     */
    @Override
    public void setMicrophoneMute(boolean enable) {
        mPreference.edit().putBoolean(PREF_MICROPHONE_MUTE, enable).apply();
    }

    /**
     * get microphone mute state
     *
     * @return true for mute audio, false for audio aired on the air.
     */
    @Override
    public boolean getMicrophoneMute() {
        return mPreference.getBoolean(PREF_MICROPHONE_MUTE, getBoolean(R.bool.default_preference_audio_mute));
    }

    /**
     * Save the new privacy value to preference.
     *
     * @param cdnId   for which CDN type
     * @param privacy privacy value, or null to remove the saved one
     */
    @Override
    public void putCdnPrivacy(int cdnId, String privacy) {
        // Builds the key with a hyphen, e.g. "pref_cdn_privacy-5"; getCdnPrivacy must build it the
        // same way.
        String key = String.format(Locale.US, "%s-%d", PREF_CDN_PRIVACY, cdnId);
        final SharedPreferences.Editor editor = mPreference.edit();
        if (null == privacy) {
            editor.remove(key);
        } else {
            editor.putString(key, privacy);
        }
        editor.apply();
    }

    /**
     * @param cdnId for which CDN type
     * @return the saved privacy setting value.
     */
    @Override
    public String getCdnPrivacy(int cdnId) {
        String key = String.format(Locale.US, "%s-%d", PREF_CDN_PRIVACY, cdnId);
        // Only ids 1 and 5 are read; any other id returns null, even if putCdnPrivacy stored a
        // value for it.
        switch (cdnId) {
            case 1: // YouTube
                return mPreference.getString(key, getString(R.string.default_preference_youtube_privacy));
            case 5: // Facebook
                return mPreference.getString(key, getString(R.string.default_preference_facebook_privacy));
            default:
                break;
        }
        return null;
    }

    /**
     * Check if user enable personal ending function by preference
     *
     * @return true if user enable personal ending on streaming stopped
     */
    @Override
    public boolean isPersonalEndingEnabled() {
        // The feature flag overrides the preference: with the flag off this is false whatever the
        // user chose.
        return getBoolean(R.bool.feature_enable_o111_stream_ending) && mPreference.getBoolean(PREF_PERSONAL_ENABLE_ENDING, getBoolean(R.bool.default_preference_o111_personal_enable_ending));
    }

    @Override
    public void setPersonalEndingEnabled(boolean enabled) {
        mPreference.edit().putBoolean(PREF_PERSONAL_ENABLE_ENDING, enabled).apply();
    }

    /**
     * Save the resolved path of the image which user chose for personal ending
     *
     * @param personalEndingImageUri image user selected
     */
    @Override
    public void setPersonalEndingFile(Uri personalEndingImageUri) {
        // Stores a resolved file path, not the Uri; getPersonalEndingBitmap later opens it as a
        // File.
        String resolvedFilePath = RealPathUtil.getPath(getContext(), personalEndingImageUri);
        final SharedPreferences.Editor editor = mPreference.edit();
        // If the Uri cannot be resolved, the old path is removed, so the ending falls back to the
        // default bitmap.
        if (null == resolvedFilePath || resolvedFilePath.isEmpty()) {
            editor.remove(PREF_PERSONAL_PERSONAL_ENDING);
        } else {
            editor.putString(PREF_PERSONAL_PERSONAL_ENDING, resolvedFilePath);
        }
        editor.apply();
    }

    /**
     * Get personal ending bitmap file which user uses for personal ending
     *
     * @return image file user selected before
     */
    @Override
    public String getPersonalEndingFile() {
        return mPreference.getString(PREF_PERSONAL_PERSONAL_ENDING, null);
    }

    @Override
    public void setAudioBitrate(Integer audioBitrate) {
        // A null argument throws NullPointerException; the value is stored as a string and read
        // back with parseInt.
        mPreference.edit().putString(PREF_AUDIO_BITRATE, audioBitrate.toString()).apply();
    }

    @Override
    public int getAudioBitrate() {
        return Integer.parseInt(mPreference.getString(PREF_AUDIO_BITRATE, getString(R.string.default_preference_audio_bitrate)));
    }

    public void putCachedCdnTitle(int cdnId, String title) {
        // Uses an underscore separator, e.g. "pref_cached_cdn_title_1", unlike the hyphen in the
        // privacy keys.
        String key = String.format(Locale.US, "%s_%d", PREF_CACHED_CDN_TITLE, cdnId);
        final SharedPreferences.Editor editor = mPreference.edit();
        // Null or empty titles remove the cached entry rather than storing an empty string.
        if (null == title || title.isEmpty()) {
            editor.remove(key);
        } else {
            editor.putString(key, title);
        }
        editor.apply();
    }

    public String getCachedCdnTitle(int cdnId) {
        return getCachedCdnTitle(cdnId, null);
    }

    // Returns defValue when nothing is cached for this id.
    public String getCachedCdnTitle(int cdnId, String defValue) {
        String key = String.format(Locale.US, "%s_%d", PREF_CACHED_CDN_TITLE, cdnId);
        switch (cdnId) {
            case 1:
                return mPreference.getString(key, defValue);
            default:
                break;
        }
        return mPreference.getString(key, defValue);
    }
}
