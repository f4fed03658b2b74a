/*
 * Models a live stream record with its preview image URLs and nested channel, all filled by Gson.
 */
package com.sollalor.libs.TwitchLibs.json;

import com.google.gson.Gson;

public class TwitchStream extends TwitchJson {
    public static class Preview {
        public String medium;
        public String small;
        public String large;
        public String template;
    }

    public double average_fps;
    public int video_height;
    public String created_at;
    public int viewers;
    public long _id;

    public String game;
    public Preview preview;

    public TwitchChannel channel;

    /**
     * Unlike the other parsers, it neither checks for null nor catches JsonSyntaxException, so a
     * syntax error reaches the caller.
     */
    public static TwitchStream parse(String data) {
        TwitchStream rv = null;
        Gson gson = new Gson();
        rv = gson.fromJson(data, TwitchStream.class);
        return rv;
    }
}
