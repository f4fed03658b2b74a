package com.sollalor.averstreamerapp;

import android.content.Intent;

/**
 * Binder interface of the screen-streaming service (ServiceScreenStreamer), bound by the
 * activities that drive it.
 */
interface AIDLScreenStreamer {
    void setRecorder(String resolution, int bitRate, int frameRate);
    void setDensity(int width, int height, int density);
    int getFameRate();
    int getBitRate();
    String getResolution();
    void setRTMPUrl(String url);
    void resultOK(int resultCode, in Intent data);
    boolean hasPermission();
    boolean isStreaming();

    void closeAllWindow();
    void closeCamera();
    void closeWindow(int windowId);
    void focusWindow(int windowId);
    void initScreenSize(int width, int height);
    void initalStatusBarHeight(int height);
    boolean isCameraOpened();
    boolean isWindowExist(int windowId);
    void isLandScape(boolean landscape);
    void leaveService();
    void modifyDescription(String description);
    void setBraodcastTitle(String title);
    void setGameName(String name);
    void shareScreen();
    void stopAll();
    void showFullScreenWindow();
    void showWindow(int windowId);
    void signInToCdn(int cdn);
    void signOutFromCdn();
    void unfocusWindow(int windowId);

    double getBitrate();
    double getFps();
    byte getBcStateCode();
}
