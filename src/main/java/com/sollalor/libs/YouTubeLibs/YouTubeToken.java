package com.sollalor.libs.YouTubeLibs;

import android.util.Log;

import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;

import java.io.IOException;

/**
 * YouTube OAuth 2.0 token. YouTubeAPI keeps it as JSON (Gson) under the entry "youtube" of the
 * "youtube" preferences, the same entry the sign-in's credential store writes for user "youtube",
 * so the field names are those JSON keys.
 */
public class YouTubeToken {
    public String access_token;
    public String refresh_token;

    /** Absolute expiry time in epoch milliseconds; 0 when unknown. */
    public long expiration_time_millis;

    public YouTubeToken(String accessToken, long expirationTimeMillis, String refreshToken) {
        access_token = accessToken;
        expiration_time_millis = expirationTimeMillis;
        refresh_token = refreshToken;
    }

    /**
     * Asks Google's token endpoint for a new access token with the refresh token of the given one.
     * Returns null when there is no refresh token or the request fails. Google sends no new
     * refresh token on a refresh, so the old one is kept.
     */
    public static YouTubeToken refresh(YouTubeToken token, String clientId) {
        if (token == null || token.refresh_token == null) {
            Log.w("YouTubeToken", "no refresh token");
            return null;
        }

        try {
            TokenResponse response = new RefreshTokenRequest(YouTubeAPI.HTTP_TRANSPORT, YouTubeAPI.JSON_FACTORY,
                    new GenericUrl("https://accounts.google.com/o/oauth2/token"), token.refresh_token)
                    .setClientAuthentication(new ClientParametersAuthentication(clientId, null))
                    .execute();

            long expirationTimeMillis = 0L;
            if (response.getExpiresInSeconds() != null) {
                expirationTimeMillis = System.currentTimeMillis() + response.getExpiresInSeconds() * 1000;
            }
            String refreshToken = (response.getRefreshToken() != null) ? response.getRefreshToken() : token.refresh_token;
            return new YouTubeToken(response.getAccessToken(), expirationTimeMillis, refreshToken);
        } catch (IOException e) {
            Log.e("YouTubeToken", "refresh: " + e.getMessage());
            return null;
        }
    }
}
