/*
 * Describes one ingest server, either read from JSON or built locally as a fallback by getDefault,
 * and treats two entries as equal when both their default flag and their URL template match.
 */
package com.sollalor.libs.TwitchLibs.json;

import com.google.gson.annotations.SerializedName;

public class TwitchIngest extends TwitchJson {
    private static final String TWITCH_RTMP_URL_TEMPLATE = "rtmp://live.twitch.tv/app/{stream_key}";

    public int id;
    public double availability;
    /**
     * Gson maps both the "_default" and the "default" key onto this field.
     */
    @SerializedName(value = "_default", alternate = {"default"})
    public boolean _default;
    public String name;
    public String url_template;

    public TwitchIngest() {
    }

    /**
     * Builds an entry marked as default, with zero availability and a URL template whose
     * {stream_key} placeholder is left for the caller to fill.
     */
    public static TwitchIngest getDefault() {
        TwitchIngest rv = new TwitchIngest();
        rv._default = true;
        rv.availability = 0;
        rv.name = "(default)";
        rv.url_template = TWITCH_RTMP_URL_TEMPLATE;
        return rv;
    }

    public static TwitchIngest parse(String data) {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TwitchIngest) {
            TwitchIngest entry = (TwitchIngest) obj;

            if (entry._default == _default) {
                if (url_template.equals(entry.url_template)) {
                    return true;
                }
            }
        }

        return false;
    }
}
