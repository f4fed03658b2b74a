package com.sollalor.libs.TwitchLibs;

import com.sollalor.libs.TwitchLibs.json.TwitchToken;

/**
 * What TwitchAuthFragment reports while it authorizes or revokes.
 */
public interface TwitchAuthCallbacks {

    /** A load started. */
    void onLoadStarted();

    /** A load ended, with or without success. */
    void onLoadFinished();

    /** A load was reset before it delivered. */
    void onLoadFailed();

    /** Authorization or revocation failed. */
    void onAuthFailed();

    /** Authorization gave this token, which is already stored. */
    void onTokenReceived(TwitchToken token);

    /** The stored credential was deleted. */
    void onRevoked();
}
