/*
 * Holds a channel's description, title and viewer count, nested as channel.stats.viewer.
 */
package com.sollalor.libs.UstreamLib.json;

public class UstreamChannelDetails {
    public Channel channel;

    public static class Channel {
        public String description;
        public Stats stats;
        public String title;
    }

    public static class Stats {
        public int viewer;
    }
}
