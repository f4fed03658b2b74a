/*
 * Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms.analytics), which no package
 * registry serves. An analytics service is not rebuilt: this plain stand-in hands out trackers that
 * send nowhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() { }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
