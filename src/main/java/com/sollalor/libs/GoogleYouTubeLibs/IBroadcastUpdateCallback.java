/*
 * Declares the results a broadcast maker can report back: update success or failure, cleanup
 * outcome, stream and broadcast timeouts, creation readiness, error messages and the start-event
 * result.
 */
package com.sollalor.libs.GoogleYouTubeLibs;

import com.google.api.services.youtube.model.LiveBroadcast;

public interface IBroadcastUpdateCallback {

    public void UpdateSuccessfully(LiveBroadcast liveBroadcast);

    public void UpdateFailed(Exception e);

    public void cleanBroadcastAndStreamResult(String streamError, String broadcastError, String message);

    public void StreamActiveTimeOut();

    public void BroadcastLiveTimeOut();

    public void createBroadcastReady(boolean isOK);

    public void SendErrorMessage(String log, String error);

    public void StartEventResult(boolean isOK);
}
