/*
 * Saves one token as Gson JSON under key "ustream" in the private "ustream" preferences file, and
 * reads it back. putToken with a null token removes the entry. getToken returns null for a null
 * context, a missing key or a null stored string.
 */
package com.sollalor.libs.UstreamLib.json;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

public class UstreamToken {
    public String access_token;
    public String error;

    public static void putToken(Context context, UstreamToken ustreamToken) {
        if (context == null) {
            Log.w("UstreamToken", "null context");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("ustream", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            Gson gson = new Gson();
            if (ustreamToken != null) {
                editor.putString("ustream", gson.toJson(ustreamToken));
            } else {
                editor.remove("ustream");
            }
            // apply writes to disk later, but the in-memory preferences change at once, so an
            // immediate getToken already sees the new value.
            editor.apply();
        }
    }

    public static UstreamToken getToken(Context context) {
        if (context == null) {
            Log.w("UstreamToken", "null context");
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences("ustream", Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains("ustream")) {
            Log.w("UstreamToken", "no key");
            return null;
        }
        String jsonToken = prefs.getString("ustream", null);
        if (jsonToken == null) {
            Log.e("UstreamToken", "not in preference");
            return null;
        } else {
            // Fields that are absent from the stored JSON stay null, for example access_token on a
            // token saved with only error set.
            return new Gson().fromJson(jsonToken, UstreamToken.class);
        }
    }
}
