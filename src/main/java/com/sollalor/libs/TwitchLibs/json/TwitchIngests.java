/*
 * Wraps the ingests array of a JSON document and parses it with Gson.
 */
package com.sollalor.libs.TwitchLibs.json;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

public class TwitchIngests extends TwitchJson {
    public List<TwitchIngest> ingests;

    /**
     * Null input returns null without logging; a syntax error is logged under the shared TAG and
     * also yields null.
     */
    public static TwitchIngests parse(String data) {
        if (data == null) {
            return null;
        }

        Gson gson = new Gson();
        TwitchIngests rv = null;

        try {
            rv = gson.fromJson(data, TwitchIngests.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "e: " + e.getMessage());
        }

        return rv;
    }
}
