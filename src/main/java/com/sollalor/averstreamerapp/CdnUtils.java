/*
 * Shared integer type codes and string keys for CDN stream settings and live statistics.
 * Service-specific codes are grouped by hundreds, while the generic CDN codes use small values.
 */
package com.sollalor.averstreamerapp;

public class CdnUtils {
    public static final int TYPE_YOUTUBE_BROADCAST_ID = 101;
    /**
     * Has the same values as TYPE_CDN_RESOLUTION and TYPE_CDN_PRIVACY (2 and 3), so a switch on
     * these codes cannot tell YouTube entries from generic CDN entries.
     */
    public static final int TYPE_YOUTUBE_RESOLUTION = 2;
    public static final int TYPE_YOUTUBE_PRIVACY = 3;
    public static final int TYPE_CDN_TITLE = 1;
    public static final int TYPE_CDN_RESOLUTION = 2;
    public static final int TYPE_CDN_PRIVACY = 3;
    public static final int TYPE_CDN_DESCRIPTION = 5;

    public static final int TYPE_TWITCH_GAME = 301;
    public static final int TYPE_TWITCH_INGESTION = 302;

    public static final int TYPE_FACEBOOK_PRIVACY = 501;
    public static final int TYPE_FACEBOOK_RTMP = 502;

    public static final int TYPE_CDN_LIVE_VIEWERS = 201;

    public static final String EXTRA_CDN_TITLE = "cdn_title";
    public static final String EXTRA_CDN_DESCRIPTION = "cdn_description";
    public static final String EXTRA_YOUTUBE_PRIVACY = "youtube_broadcast_privacy";
    public static final String EXTRA_YOUTUBE_RESOLUTION = "youtube_stream_resolution";
    public static final String EXTRA_YOUTUBE_BROADCAST_ID = "youtube_broadcast_id";

    /**
     * Keys for statistic counts; the viewers key is shared across services.
     */
    public static final String EXTRA_YOUTUBE_LIKES = "likes";
    public static final String EXTRA_YOUTUBE_DISLIKES = "dislikes";
    public static final String EXTRA_LIVE_VIEWERS = "viewers";

    /**
     * Twitch keys; views and followers have no matching type code here.
     */
    public static final String EXTRA_TWITCH_GAME = "game";
    public static final String EXTRA_TWITCH_VIEWS = "views";
    public static final String EXTRA_TWITCH_FOLLOWERS = "followers";
}
