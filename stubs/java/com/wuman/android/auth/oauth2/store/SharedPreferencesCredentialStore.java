/*
 * Stand-in for android-oauth-client (com.wuman.android.auth), which no registry serves: a plain
 * sign-in helper with only the members this app calls or implements.
 */
package com.wuman.android.auth.oauth2.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;

import java.io.IOException;

/**
 * Keeps each user's credential as JSON (access_token, refresh_token, expiration_time_millis)
 * under the user id in the named preferences file.
 */
@SuppressWarnings("deprecation")
public class SharedPreferencesCredentialStore implements CredentialStore {
    private final SharedPreferences prefs;
    private final JsonFactory jsonFactory;

    public SharedPreferencesCredentialStore(Context context, String preferencesName,
            JsonFactory jsonFactory) {
        this.prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        this.jsonFactory = jsonFactory;
    }

    @Override
    public boolean load(String userId, Credential credential) throws IOException {
        String json = prefs.getString(userId, null);
        if (json == null) {
            return false;
        }
        StoredJson stored = jsonFactory.fromString(json, StoredJson.class);
        credential.setAccessToken(stored.accessToken);
        credential.setRefreshToken(stored.refreshToken);
        credential.setExpirationTimeMilliseconds(stored.expirationTimeMillis);
        return true;
    }

    @Override
    public void store(String userId, Credential credential) throws IOException {
        StoredJson stored = new StoredJson();
        stored.accessToken = credential.getAccessToken();
        stored.refreshToken = credential.getRefreshToken();
        stored.expirationTimeMillis = credential.getExpirationTimeMilliseconds();
        prefs.edit().putString(userId, jsonFactory.toString(stored)).commit();
    }

    @Override
    public void delete(String userId, Credential credential) {
        prefs.edit().remove(userId).commit();
    }

    public static class StoredJson extends GenericJson {
        @Key("access_token")
        String accessToken;
        @Key("refresh_token")
        String refreshToken;
        @Key("expiration_time_millis")
        Long expirationTimeMillis;
    }
}
