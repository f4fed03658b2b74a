// Binder interface of BroadcastService (written from its Stub).
package com.sollalor.libs.GoogleYouTubeLibs;

import com.sollalor.libs.GoogleYouTubeLibs.BroadcastMaker_v3;

interface service_aidl {
    void show();
    void putBroadcastMaker(in BroadcastMaker_v3 pMaker);
    BroadcastMaker_v3 getputBroadcastMaker();
    void createBroadcast(String title, String description, String privacyStatus, String cdnFormat);
    void UpdateTitleCallback(String txt);
    void UpdatePrivacyCallback(String txt);
    void UpdateResolutionCallback(String txt);
    void sendStartEventCallback(String txt);
}
