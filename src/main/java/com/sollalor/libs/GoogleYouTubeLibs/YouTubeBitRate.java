/*
 * Describes encoding presets for five video resolutions, alongside audio bitrate constants. Each
 * preset holds a frame size, a maximum, recommended and minimum bitrate, and an AVT value. Presets
 * are shared instances with no setters. They are found either by a name such as 720p through a
 * static map, or by choosing from a frame's shorter side.
 */
package com.sollalor.libs.GoogleYouTubeLibs;

import java.util.HashMap;
import java.util.Locale;

/*
 * Encoding recommendations
 */
public class YouTubeBitRate {
    /**
     * Audio rates use 1024 per K: 64 × 1024 = 65536 and 128 × 1024 = 131072.
     */
    public static final int AUDIO_BITRATE_64K = 65536;
    public static final int AUDIO_BITRATE_128K = 131072;
    /**
     * 192 × 1024 = 196608, also exposed as AUDIO_BITRATE_192K.
     */
    private static final int BITRATE_HIGHLY_COMPRESSED = 192 * 1024;
    public static final int AUDIO_BITRATE_192K = BITRATE_HIGHLY_COMPRESSED;
    public static final int AUDIO_BITRATE_DEFAULT = AUDIO_BITRATE_128K;

    // @formatter:off

    /** 240p */
    public static final YouTubeBitRate VIDEO_BITRATE_240P = new YouTubeBitRate(426, 240,
            700, 400, 300, 400);
    /** 360p */
    public static final YouTubeBitRate VIDEO_BITRATE_360P = new YouTubeBitRate(640, 360,
            1000, 750, 400, 700);
    /** 480p */
    public static final YouTubeBitRate VIDEO_BITRATE_480P = new YouTubeBitRate(854, 480,
            2000, 1000, 500, 700);
    /** 720p24, 720p25, 720p30 */
    public static final YouTubeBitRate VIDEO_BITRATE_720P = new YouTubeBitRate(1280, 720,
            4000, 2500, 1500, 1500);
    /** 1080p */
    public static final YouTubeBitRate VIDEO_BITRATE_1080P = new YouTubeBitRate(1920, 1080,
            6000, 4500, 3000, 3000);
    // @formatter:on

    private static HashMap<String, YouTubeBitRate> mMap = new HashMap<>();

    static {
        mMap.put("240p", VIDEO_BITRATE_240P);
        mMap.put("360p", VIDEO_BITRATE_360P);
        mMap.put("480p", VIDEO_BITRATE_480P);
        mMap.put("720p", VIDEO_BITRATE_720P);
        mMap.put("1080p", VIDEO_BITRATE_1080P);
    }

    private int Width;
    private int Height;
    private int Maximum;
    private int Recommanded;
    private int Minimum;
    private int AvtBestValue;

    /**
     * Arguments follow the preset rows above: width, height, maximum, recommended, minimum, then
     * AVT value.
     */
    public YouTubeBitRate(int pWidth, int pHeight, int pMaximum, int pRecommand, int pMinimum, int pAvtValue) {
        this.Width = pWidth;
        this.Height = pHeight;
        this.Maximum = pMaximum;
        this.Recommanded = pRecommand;
        this.Minimum = pMinimum;
        this.AvtBestValue = pAvtValue;
    }

    public int getWidth() {
        return Width;
    }

    public int getHeight() {
        return Height;
    }

    public int getMaximum() {
        return Maximum;
    }

    public int getRecommanded() {
        return Recommanded;
    }

    public int getMinimum() {
        return Minimum;
    }

    public int getAvtValue() {
        return AvtBestValue;
    }

    /**
     * Returns the smaller side, so 1280x720 gives 720 in either orientation.
     */
    public int getShortestWidth() {
        return Math.min(getWidth(), getHeight());
    }

    public static YouTubeBitRate getBitRate(String key) {
        return mMap.get(key);
    }

    public static YouTubeBitRate getBitRate(int height) {
        // Builds the key from the height, so 720 finds the 720p preset; any height without a
        // preset, such as 1440, returns null. Locale.US keeps the digits ASCII.
        return getBitRate(String.format(Locale.US, "%dp", height));
    }

    public static YouTubeBitRate chooseBitRate(int width, int height) {
        // Uses the shorter side so portrait and landscape frames pick the same preset: 1280x720
        // and 720x1280 both give 720p, 1280x719 drops to 480p, and anything under 360 gets 240p.
        int wp = Math.min(width, height);
        if (wp >= 1080) {
            return VIDEO_BITRATE_1080P;
        } else if (wp >= 720) {
            return VIDEO_BITRATE_720P;
        } else if (wp >= 480) {
            return VIDEO_BITRATE_480P;
        } else if (wp >= 360) {
            return VIDEO_BITRATE_360P;
        } else {
            return VIDEO_BITRATE_240P;
        }
    }

    @Override
    public String toString() {
        // For the 720p preset this gives "720p: 1280x720, recommended=2500 Kbps, AVT=1500".
        return String.format("%dp: %dx%d, recommended=%d Kbps, AVT=%d",
                getShortestWidth(), getWidth(), getHeight(), getRecommanded(), getAvtValue());
    }
}
