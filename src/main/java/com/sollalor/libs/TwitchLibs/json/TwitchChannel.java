/*
 * Models a channel record read from JSON with Gson, and exposes its two timestamps as DateTime
 * values through the shared parser in TwitchJson.
 */
package com.sollalor.libs.TwitchLibs.json;

import android.util.Log;

import com.google.api.client.util.DateTime;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class TwitchChannel extends TwitchJson {
    public String display_name;
    public String stream_key;
    public long _id;
    public String name;
    public String created_at;
    public String updated_at;
    public String url;
    public boolean mature;
    public String status;
    public String broadcaster_language;
    public String language;
    public String game;
    public boolean partner;
    public String logo;
    public String video_banner;
    public String profile_banner;
    public String profile_banner_background_color;
    public int views;
    public int followers;

    public String email;

    /**
     * Sets only the name and key; all other fields keep their Java defaults (null, 0, false).
     */
    public TwitchChannel(String display_name, String stream_key) {
        this.display_name = display_name;
        this.stream_key = stream_key;
    }

    /**
     * Null input logs an error and returns null; malformed JSON logs the message and also returns
     * null, so callers cannot tell the two cases apart.
     */
    public static TwitchChannel parse(String data) {
        if (data == null) {
            Log.e(TAG, "unable to parse TwitchChannel");
            return null;
        }

        Gson gson = new Gson();
        TwitchChannel rv = null;

        try {
            rv = gson.fromJson(data, TwitchChannel.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "e: " + e.getMessage());
        }

        return rv;
    }

    /**
     * Passes the raw created_at text through parseDateTime, which hands it to DateTime's RFC 3339
     * string constructor.
     */
    public DateTime getCreatedAt() {
        return parseDateTime(created_at);
    }

    public DateTime getUpdatedAt() {
        return parseDateTime(updated_at);
    }
}
