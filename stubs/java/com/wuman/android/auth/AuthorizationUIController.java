/*
 * Stand-in for android-oauth-client (com.wuman.android.auth), which no registry serves: a plain
 * sign-in helper with only the members this app calls or implements.
 */
package com.wuman.android.auth;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.BrowserClientRequestUrl;

import java.io.IOException;

/**
 * Shows the authorization page to the user and hands the redirect back to {@link OAuthManager}.
 */
public interface AuthorizationUIController {

    /** Shows the page of the authorization-code (explicit) flow. Called off the main thread. */
    void requestAuthorization(AuthorizationCodeRequestUrl authorizationRequestUrl);

    /** Shows the page of the implicit flow. Called off the main thread. */
    void requestAuthorization(BrowserClientRequestUrl authorizationRequestUrl);

    /** The redirect URI registered for the client; the page ends on a URL starting with it. */
    String getRedirectUri();

    /**
     * Blocks until the page reached the redirect URI and returns that full URL.
     *
     * @throws IOException when the user closed the page first
     */
    String waitForRedirectUrl() throws IOException;
}
