/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), which no package
 * registry serves. Plain: it adds the tracking id and the current screen name to each hit and logs
 * it; there is no analytics server to send it to.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;
    private boolean advertisingIdCollection;
    private long sessionTimeout;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        Log.v("Tracker", "hit " + hit);
    }
}
