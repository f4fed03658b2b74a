// The class BcCallbackSettings (Parcelable), declared so AIDLCameraStreamer may pass it.
package com.sollalor.averstreamerapp;

parcelable BcCallbackSettings;
