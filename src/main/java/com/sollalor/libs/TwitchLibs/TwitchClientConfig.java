/*
 * Holds the Twitch client id and secret, Base64-decoded in the constructor, for TwitchApiClient's
 * request headers and OAuth flow.
 */
package com.sollalor.libs.TwitchLibs;

import android.util.Base64;

public class TwitchClientConfig {
    private String clientId;
    private String clientSecret;
    private String redirectUri;

    public TwitchClientConfig(String clientId, String clientSecret) {
        // This default redirect matches the one that AuthDialogController returns.
        this(clientId, clientSecret, "http://localhost/Callback");
    }

    public TwitchClientConfig(String clientId, String clientSecret, String redirectUri) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // both values arrive Base64-encoded with the padding stripped
        this.clientId = new String(Base64.decode(clientId.concat("=="), Base64.DEFAULT));
        this.clientSecret = new String(Base64.decode(clientSecret.concat("=="), Base64.DEFAULT));
        this.redirectUri = redirectUri;
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getClientSecret() {
        return this.clientSecret;
    }
}
