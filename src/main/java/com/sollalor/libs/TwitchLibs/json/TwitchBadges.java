/*
 * Holds the badge entries of a JSON document, one per role, each with three image strings, and
 * builds the object from text with Gson.
 */
package com.sollalor.libs.TwitchLibs.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class TwitchBadges {
    public static class Type {
        public String alpha;
        public String image;
        public String svg;
    }

    public Type admin;
    public Type broadcaster;
    public Type global_mod;
    public Type mod;
    public Type staff;
    public Type subscriber;
    public Type turbo;

    /**
     * Returns null for null input, and also when Gson throws a syntax error, after printing that
     * error's stack trace.
     */
    public static TwitchBadges parse(String text) {
        if (text == null) {
            return null;
        }

        Gson gson = new Gson();
        TwitchBadges rv = null;

        try {
            rv = gson.fromJson(text, TwitchBadges.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        return rv;
    }
}
