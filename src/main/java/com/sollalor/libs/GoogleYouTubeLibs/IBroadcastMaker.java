/*
 * Declares what a broadcast maker offers callers: activity pause and resume hooks, creation-state
 * and streaming start and stop notices, and updates to title, description, privacy and stream
 * format.
 */
package com.sollalor.libs.GoogleYouTubeLibs;

public interface IBroadcastMaker {

    void onActivityPaused();

    void onActivityResumed();

    void onLiveBroadCastCreating(Boolean state);

    void onStartStreaming();

    void onStopStreaming();

    void UpdateLiveBroadcastTitle(String title);

    void UpdateLiveBroadcastDescription(String description);

    void UpdateLiveBroadcastPrivacy(String privacy);

    void UpdateLiveStreamCDNFormat(String cdnFormat);
}
