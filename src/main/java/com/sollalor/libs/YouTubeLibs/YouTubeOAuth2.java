/*
 * Holds an OAuth client id, client secret and redirect URL, all fixed at construction and read
 * through getters.
 */
package com.sollalor.libs.YouTubeLibs;

public class YouTubeOAuth2 {
    private String mClientId;
    private String mClientSecret;
    private String mRedirectUrl;

    public YouTubeOAuth2(String clientId) {
        // The one-argument form uses an empty secret and a localhost callback URL.
        this(clientId, "", "http://localhost/Callback");
    }

    public YouTubeOAuth2(String clientId, String clientSecret, String redirectUrl) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mRedirectUrl = redirectUrl;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getClientSecret() {
        return mClientSecret;
    }

    public String getRedirectUrl() {
        return mRedirectUrl;
    }
}
