package com.sollalor.libs.LiveHouseIn;

/**
 * Client keys of the app at LiveHouse.in: the OAuth client id and secret the sign-in and the token
 * refresh send, and the CDN key pair.
 */
public class LiveHouseInOAuth2 {

    /** Scopes asked for at sign-in and at token refresh. */
    public static final String[] APP_SCOPE = {"public"};

    public static final String AUTHORIZATION_URL = "https://livehouse.in/oauth/authorize";
    public static final String TOKEN_URL = "https://livehouse.in/oauth/token";

    private final String clientId;
    private final String clientSecret;
    private final String cdnKey;
    private final String cdnSecret;

    public LiveHouseInOAuth2(String clientId, String clientSecret, String cdnKey, String cdnSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.cdnKey = cdnKey;
        this.cdnSecret = cdnSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
