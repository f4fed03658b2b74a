package com.sollalor.libs.GoogleYouTubeLibs;

/**
 * Callbacks for broadcast states: testing, live, creation failure and abort.
 */
public interface LiveBroadcastStateListener {
    void onTesting(); // testing state
    void onLive();    // live state
    void onCreateFailed(); // create failed
    void onAbort();   // broadcast abort
}
