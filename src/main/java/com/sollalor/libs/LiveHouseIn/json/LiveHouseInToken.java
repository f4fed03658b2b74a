/*
 * Holds an OAuth token as Gson reads it from the service, with error fields that are filled when
 * the reply is an error. isExpired compares the token against the clock. refresh posts a
 * refresh-token grant and parses the reply into a new token, leaving storage to the caller.
 * getToken and putToken load and save the token as JSON in private shared preferences.
 */
package com.sollalor.libs.LiveHouseIn.json;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sollalor.libs.LiveHouseIn.LiveHouseInHttp;
import com.sollalor.libs.LiveHouseIn.LiveHouseInOAuth2;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class LiveHouseInToken {
    public String access_token;
    public long expires_in;
    public String refresh_token;
    public String token_type;
    public String scope;
    public long created_at;

    /**
     * Absolute expiry in milliseconds; when it is 0 or less, isExpired derives the expiry from
     * created_at and expires_in.
     */
    public long expiration_time_millis;

    // for error response
    public String error;
    public String error_description;

    public boolean isExpired() {

        // created_at and expires_in are taken as seconds: created_at 1000 and expires_in 3600 give
        // (1000 + 3600) * 1000 = 4,600,000 ms.
        long expirationTimeMillis = expiration_time_millis > 0 ?
                expiration_time_millis :
                (created_at + expires_in) * 1000;

        boolean isExpired = expirationTimeMillis < System.currentTimeMillis();

        // debug log
        if (isExpired) {
            Calendar expire = Calendar.getInstance(Locale.TAIWAN);
            expire.setTimeInMillis(expirationTimeMillis);
            Log.w(TAG, "expired @ " + expire.getTime().toString());
        }

        return isExpired;
    }

    /**
     * Request body for the refresh grant; Gson serializes the fields under exactly these names.
     */
    private class RefreshToken {
        String client_id;
        String client_secret;
        String refresh_token;
        String grant_type;
        String scope;

        RefreshToken(LiveHouseInOAuth2 oauth2, LiveHouseInToken token) {
            this.client_id = oauth2.getClientId();
            this.client_secret = oauth2.getClientSecret();
            this.refresh_token = token.refresh_token;
            this.grant_type = "refresh_token";
            this.scope = "";
            // Each scope gets a trailing space that trim removes, so scopes a and b give "a b" and
            // no scopes give an empty string.
            for (String s : LiveHouseInOAuth2.APP_SCOPE) {
                this.scope = this.scope.concat(s + " ");
            }
            this.scope = this.scope.trim();
        }
    }

    public synchronized LiveHouseInToken refresh(LiveHouseInOAuth2 oauth2) {

        LiveHouseInToken ret = null;
        String jsonString;
        Gson gson = new Gson();

        RefreshToken refreshData = new RefreshToken(oauth2, this);

        try {
            // Clearing access_token makes post send no Authorization header; the field stays null
            // on this object afterwards, whatever the outcome.
            this.access_token = null;
            jsonString = LiveHouseInHttp.post(this, "https://livehouse.in/oauth/token",
                    gson.toJson(refreshData));
        } catch (IOException e) {
            Log.e(TAG, "refresh " + e.getMessage());
            e.printStackTrace();
            // For an error status, post throws with the server's JSON body as the message, so
            // parsing it below yields a token with its error fields set and a null access_token.
            // Plain text such as a timeout message fails to parse and gives null.
            jsonString = e.getMessage();
        }

        if (jsonString != null && !jsonString.isEmpty()) {
            try {
                ret = gson.fromJson(jsonString, LiveHouseInToken.class);
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "refresh gson.fromJson: " + e.getMessage());
            }
        }

        return ret;
    }

    /////////////////
    // token storage
    private static final String TAG = "LiveHouseInToken";

    public static final String KEY_TOKEN = "LiveHouseIn";

    public static LiveHouseInToken getToken(Context context) {
        if (null == context) {
            Log.w(TAG, "null context");
            return null;
        }

        // The token is saved under one key in this private preferences file, and putToken uses the
        // same file name.
        SharedPreferences prefs = context.getSharedPreferences("livehousein",
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(KEY_TOKEN)) {
            String jsonString = prefs.getString(KEY_TOKEN, null);

            if (null == jsonString) {
                Log.e(TAG, "not in preference");
                return null;
            }

            Gson gson = new Gson();
            return gson.fromJson(jsonString, LiveHouseInToken.class);
        } else {
            Log.w(TAG, "no key");
            return null;
        }
    }

    public static void putToken(Context context, LiveHouseInToken token) {
        SharedPreferences.Editor ed = context.getSharedPreferences("livehousein",
                Context.MODE_PRIVATE).edit();

        Gson gson = new Gson();

        // A null token removes the saved entry; apply writes the change asynchronously.
        if (token != null) {
            ed.putString(KEY_TOKEN, gson.toJson(token));
        } else {
            ed.remove(KEY_TOKEN);
        }

        ed.apply();
    }
}
