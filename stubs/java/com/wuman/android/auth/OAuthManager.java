/*
 * Stand-in for android-oauth-client (com.wuman.android.auth), which no registry serves: a plain
 * sign-in helper with only the members this app calls or implements.
 */
package com.wuman.android.auth;

import android.net.Uri;
import android.os.Handler;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.BrowserClientRequestUrl;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Runs the OAuth 2.0 flows on a worker thread: a stored, still valid credential is returned as is;
 * otherwise the controller shows the authorization page and the redirect is turned into a
 * credential, which the flow's credential store keeps under the user id.
 */
public class OAuthManager {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final AuthorizationFlow flow;
    private final AuthorizationUIController uiController;

    public OAuthManager(AuthorizationFlow flow, AuthorizationUIController uiController) {
        this.flow = flow;
        this.uiController = uiController;
    }

    /** Authorization-code flow: the code from the redirect is exchanged at the token server. */
    public OAuthFuture<Credential> authorizeExplicitly(final String userId,
            OAuthCallback<Credential> callback, Handler handler) {
        return submit(new Callable<Credential>() {
            @Override
            public Credential call() throws IOException {
                Credential credential = loadValidCredential(userId);
                if (credential != null) {
                    return credential;
                }
                String redirectUri = uiController.getRedirectUri();
                AuthorizationCodeRequestUrl url = flow.newAuthorizationUrl().setRedirectUri(redirectUri);
                uiController.requestAuthorization(url);
                Uri redirect = Uri.parse(uiController.waitForRedirectUrl());
                checkError(redirect.getQueryParameter("error"));
                String code = redirect.getQueryParameter("code");
                if (code == null) {
                    throw new IOException("no authorization code in " + redirect);
                }
                TokenResponse response = flow.newTokenRequest(code).setRedirectUri(redirectUri).execute();
                return flow.createAndStoreCredential(response, userId);
            }
        }, callback, handler);
    }

    /** Implicit flow: the access token comes in the redirect's fragment. */
    public OAuthFuture<Credential> authorizeImplicitly(final String userId,
            OAuthCallback<Credential> callback, Handler handler) {
        return submit(new Callable<Credential>() {
            @Override
            public Credential call() throws IOException {
                Credential credential = loadValidCredential(userId);
                if (credential != null) {
                    return credential;
                }
                BrowserClientRequestUrl url = flow.newImplicitAuthorizationUrl()
                        .setRedirectUri(uiController.getRedirectUri());
                uiController.requestAuthorization(url);
                String fragment = Uri.parse(uiController.waitForRedirectUrl()).getEncodedFragment();
                // The fragment has the form of a query: access_token=...&token_type=...
                Uri params = Uri.parse("?" + (fragment == null ? "" : fragment));
                checkError(params.getQueryParameter("error"));
                String accessToken = params.getQueryParameter("access_token");
                if (accessToken == null) {
                    throw new IOException("no access token in the redirect");
                }
                String expiresIn = params.getQueryParameter("expires_in");
                TokenResponse response = new TokenResponse()
                        .setAccessToken(accessToken)
                        .setTokenType(params.getQueryParameter("token_type"))
                        .setScope(params.getQueryParameter("scope"))
                        .setExpiresInSeconds(expiresIn == null ? null : Long.valueOf(expiresIn));
                return flow.createAndStoreCredential(response, userId);
            }
        }, callback, handler);
    }

    /** Removes the stored credential of the user; the result is true once it is gone. */
    public OAuthFuture<Boolean> deleteCredential(final String userId,
            OAuthCallback<Boolean> callback, Handler handler) {
        return submit(new Callable<Boolean>() {
            @Override
            @SuppressWarnings("deprecation")
            public Boolean call() throws IOException {
                Credential credential = flow.loadCredential(userId);
                if (credential != null && flow.getCredentialStore() != null) {
                    flow.getCredentialStore().delete(userId, credential);
                }
                return true;
            }
        }, callback, handler);
    }

    private Credential loadValidCredential(String userId) throws IOException {
        Credential credential = flow.loadCredential(userId);
        if (credential == null || credential.getAccessToken() == null) {
            return null;
        }
        Long expiresIn = credential.getExpiresInSeconds();
        if (expiresIn != null && expiresIn <= 60 && credential.getRefreshToken() == null) {
            return null;
        }
        return credential;
    }

    private static void checkError(String error) throws IOException {
        if (error != null) {
            throw new IOException("authorization failed: " + error);
        }
    }

    private static <T> OAuthFuture<T> submit(Callable<T> task, final OAuthCallback<T> callback,
            final Handler handler) {
        final OAuthFuture<T>[] holder = new OAuthFuture[1];
        FutureTask<T> futureTask = new FutureTask<T>(task) {
            @Override
            protected void done() {
                if (callback == null) {
                    return;
                }
                Runnable notify = new Runnable() {
                    @Override
                    public void run() {
                        callback.run(holder[0]);
                    }
                };
                // With a null handler the callback runs on the worker thread that ran the task;
                // the library, following the AccountManager convention, takes a null handler to
                // mean the main thread, so a caller that passes null and then touches views works
                // there but not here.
                if (handler != null) {
                    handler.post(notify);
                } else {
                    notify.run();
                }
            }
        };
        holder[0] = new OAuthFuture<T>(futureTask);
        EXECUTOR.execute(futureTask);
        return holder[0];
    }
}
