/*
 * Declares one listener hook, onActive, for a live stream's active state.
 */
package com.sollalor.libs.GoogleYouTubeLibs;

public interface LiveStreamStateListener {
    void onActive(); // active state
}
