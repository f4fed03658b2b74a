/*
 * Holds an access token string, set once by the constructor.
 */
package com.sollalor.libs.TwitchLibs.json;

public class TwitchToken {
    public String access_token;

    public TwitchToken(String access_token) {
        this.access_token = access_token;
    }
}
