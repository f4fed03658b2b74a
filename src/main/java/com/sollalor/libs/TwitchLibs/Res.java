/*
 * Holds fixed string-resource ids; TwitchApiClient passes twitch_default_ingestion_server to
 * Context.getString when it chooses an ingest server.
 */
package com.sollalor.libs.TwitchLibs;

public final class Res {

    public final static class StringRes {
        public static final int app_name = 0x7f0e0030;
        public static final int status_bar_notification_info_overflow = 0x7f0e0183;
        public static final int twitch_default_ingestion_server = 0x7f0e01e4;

    }
}
