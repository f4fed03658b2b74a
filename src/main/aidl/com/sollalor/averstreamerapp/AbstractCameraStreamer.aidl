// The activity class AbstractCameraStreamer (Parcelable), declared so AIDLCameraStreamer may pass it.
package com.sollalor.averstreamerapp;

parcelable AbstractCameraStreamer;
