/*
 * Base for the JSON models, holding the logging tag and string helpers that pull values out of raw
 * JSON text without a full parser.
 */
package com.sollalor.libs.TwitchLibs.json;

import com.google.api.client.util.DateTime;

public abstract class TwitchJson {
    final static boolean DEBUG = false;
    final static String TAG = "TwitchJson";

    // remove "_links" objects from the JSON text
    static String removeLinks(String json) {
        String regex = "\"_links\"[^\\{]*\\{[^\\}]*\\}";
        return json.replaceAll(regex, "");
    }

    /**
     * Finds the first quoted key, skips past the next '":"', and cuts at the next '","' or at '"}'
     * if that comes sooner; e.g. {"a":"x","b":"y"} with key a gives x. A missing key or any
     * exception yields null.
     */
    static String get_json_value(String json, String key) {
        String rv = null;

        if (json == null) {
            return null;
        }

        try {
            String match = String.format("\"%s\"", key);

            if (json.contains(match)) {
                String s1 = json.substring(json.indexOf(match));
                String s2 = s1.substring(s1.indexOf("\":\"") + 3);
                if (s2.contains("\",\"")) {
                    int end = s2.indexOf("\",\"");
                    int close = s2.indexOf("\"}");
                    rv = s2.substring(0, close >= 0 && close < end ? close : end);
                }
                else {
                    rv = s2.substring(0, s2.indexOf("\""));
                }
            }
        }
        catch (Exception e) {
        }

        return rv;
    }

    static DateTime parseDateTime(String dt) {
        return new DateTime(dt);
    }
}
