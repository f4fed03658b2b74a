package com.sollalor.averstreamerapp;

/**
 * Callbacks for stages of a live stream; a failure while preparing the stream is reported through
 * onLiveStartFailed with the causing exception.
 */
@SuppressWarnings("unused")
public interface OnLiveListener {

    /**
     * Live streaming is ready.
     */
    void onLiveReady();

    /**
     * Live streaming is ready to resume.
     */
    void onLiveResumeReady();

    /**
     * Live streaming has successfully started.
     */
    void onLiveStarted();

    /**
     * Live streaming has successfully stopped.
     */
    void onLiveStopped();

    /**
     * Live streaming has to abort.
     */
    void onLiveAbort();

    /**
     * During your live streaming preparation, the exception is occurred and cause the preparation is failed.
     *
     * @param exception error result of preparation failed
     */
    void onLiveStartFailed(Exception exception);
}
