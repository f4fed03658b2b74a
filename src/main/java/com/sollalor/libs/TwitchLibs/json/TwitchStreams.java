/*
 * Wraps the single stream object of a JSON reply; parse returns null for null input or for a
 * syntax error, whose stack trace it prints.
 */
package com.sollalor.libs.TwitchLibs.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class TwitchStreams extends TwitchJson {
    public TwitchStream stream;

    public static TwitchStreams parse(String data) {
        if (data == null) {
            return null;
        }

        Gson gson = new Gson();
        TwitchStreams rv = null;

        try {
            rv = gson.fromJson(data, TwitchStreams.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        return rv;
    }
}
