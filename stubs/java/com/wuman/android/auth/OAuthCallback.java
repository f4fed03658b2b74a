/*
 * Stand-in for android-oauth-client (com.wuman.android.auth), which no registry serves: a plain
 * sign-in helper with only the members this app calls or implements.
 */
package com.wuman.android.auth;

/** Told when an {@link OAuthFuture} is done. */
public interface OAuthCallback<T> {
    void run(OAuthFuture<T> future);
}
