// BroadcastMaker_v3 is Parcelable; service_aidl passes it.
package com.sollalor.libs.GoogleYouTubeLibs;

parcelable BroadcastMaker_v3;
