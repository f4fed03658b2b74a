/*
 * Holds the OAuth client id and secret that passwordLogin and UstreamHttp.post use, plus the two
 * scope names as a public constant.
 */
package com.sollalor.libs.UstreamLib;

public class UstreamCredentials {
    public static final String[] scopes = {"offline", "broadcaster"};
    private String clientId;
    private String clientSecret;

    public UstreamCredentials(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
