/*
 * Application subclass that, at startup, initializes the Facebook SDK, the Google Analytics
 * tracker and Firebase Analytics, each only when its boolean resource flag is set. It also holds
 * process-wide state shared between screens: a selected game item, multi-window and HDR switches,
 * a title and a cached string, all in memory, plus an app mode kept in the default shared
 * preferences.
 */
package com.sollalor.screenstreamer;

import android.os.Build;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.sollalor.util.GameListItem;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class StreamerApplication extends MultiDexApplication {

    private String title;

    private Tracker analyticsTracker;

    private GameListItem gameListItem;

    @Override
    public void onCreate() {
        super.onCreate();

        if (getResources().getBoolean(R.bool.feature_enable_facebook))
            FacebookSdk.sdkInitialize(getApplicationContext());

        if (getResources().getBoolean(R.bool.feature_analytics))
            getAnalyticsTracker();

        if (getResources().getBoolean(R.bool.feature_firebase_analytics))
            FirebaseAnalytics.getInstance(this);
    }

    /**
     * Synchronized so concurrent callers create only one tracker. Returns null when analytics is
     * off; otherwise it creates the tracker lazily, with advertising ID collection and a
     * 300-second session timeout.
     */
    synchronized public Tracker getAnalyticsTracker() {
        // when not support analytics return null
        if (!getResources().getBoolean(R.bool.feature_analytics))
            return null;

        if (analyticsTracker == null) {
            analyticsTracker = GoogleAnalytics.getInstance(this)
                    .newTracker(getString(R.string.analytics_tracker_id));

            if (getResources().getBoolean(R.bool.feature_analytics))
                analyticsTracker.enableAdvertisingIdCollection(true);

            analyticsTracker.setSessionTimeout(300);
        }

        return analyticsTracker;
    }

    public GameListItem getGameListItem() {
        return gameListItem;
    }

    public void setGameListItem(GameListItem value) {
        gameListItem = value;
    }

    private boolean multiWindowEnabled = false;
    private boolean hdrEnabled = false;

    public int getAppMode() {
        // When no mode is stored, falls back to one of two mode codes chosen by the support
        // resource flag.
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("app_mode",
                getResources().getBoolean(R.bool.feature_enable_o110_support) ?
                        79110 : 79111);
    }

    public void setAppMode(int value) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("app_mode", value).apply();
    }

    public boolean isMultiWindowEnabled() {
        // Reads false below API 21 whatever was set, like isHdrEnabled.
        return Build.VERSION.SDK_INT >= 21 && multiWindowEnabled;
    }

    public void setMultiWindowEnabled(boolean value) {
        multiWindowEnabled = value;
    }

    public boolean isHdrEnabled() {
        return Build.VERSION.SDK_INT >= 21 && hdrEnabled;
    }
    public void setHdrEnabled(boolean value) {
        hdrEnabled = value;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private String cachedValue;
    public void setCachedValue(String value)
    {
        this.cachedValue = value;
    }

    public String getCachedValue()
    {
        return this.cachedValue;
    }

}
