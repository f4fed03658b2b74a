package com.sollalor.screenstreamer.cdn;

/**
 * Sign-in and sign-out entry points shared by the CDN login fragments.
 */
public interface LoginActions {
    /**
     * Starts the sign-in flow.
     */
    void startLogin();

    /**
     * Signs out and drops the granted authorization.
     */
    void logout();
}
