package com.sollalor.averstreamerapp;

import com.sollalor.averstreamerapp.AbstractCameraStreamer;
import com.sollalor.averstreamerapp.BcCallbackSettings;

/**
 * Binder interface of the camera-streaming service (ServiceCameraStreamer), bound by the camera
 * screens and the CDN chooser.
 */
interface AIDLCameraStreamer {
    void signInToCdn(int cdnApiType);
    void signOutFromCdn();
    void startStreaming(String domain);
    void stopStreaming();
    boolean isStreaming();
    void registerActivity(in AbstractCameraStreamer activity);
    void unregisterActivity(in AbstractCameraStreamer activity);
    void surfaceChange(int format, int width, int height, int reserved);
    void surfaceDestroy();
    int[] getPhysicalCameraList();
    void setCameraSource(int cameraIndex);
    int getCameraSource();
    boolean supportZoom();
    boolean focusOnTouch(float x, float y, float rx, float ry);
    void setCameraAutoFocus();
    String getCameraFocusMode();
    void setCameraZoom(int zoom);
    int getCameraZoom();
    int getCameraMaxZoom();
    void setMicrophoneMute(boolean mute);
    void setVolumeAdjustment(int amount);
    void setCameraFlash(boolean enabled);
    int getCameraFlash();
    int OrientationChanged(int direction);
    int getCdnState();
    boolean getNeedResume();
    void initState(int state);
    void runCameraPreview();
    void setFilterType(int type);
    void setLiveIsEnd(boolean isEnd);
    boolean getLiveIsEnd();
    void setTextureAlpha(float alpha);

    String getBc310BatteryInfo();
    String getBCIP();
    boolean isBCStreaming();
    boolean isBCconnect();
    void pauseBC310Streaming();
    void resumeBC310Streaming();
    void setBc310BatteryDeadCallback(in BcCallbackSettings cb);
    void setBCIP(String ip);
    void setBCStreaming(boolean isStreaming);
    void startBc310Streaming();
    void startBCconnect();
    void stopBc310Streaming();
    void stopBCconnect();
    void updateBc310CdnConfig(int type);
}
