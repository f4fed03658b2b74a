/*
 * Wraps a private SharedPreferences file, named by a string resource, that stores whether the tour
 * was finished and at which app version code, plus a privacy string and a sign-in flag.
 * getInstance builds a new wrapper on each call, but every instance reads the same file. The tour
 * counts as complete only when the saved version code is at least the threshold in an integer
 * resource and the completion flag is set, so markTourComplete must store both.
 */
package com.sollalor.screenstreamer;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppSettings {
    private final SharedPreferences preferences;
    private final Context context;


    private AppSettings(Context context) {
        this.context = context;
        this.preferences = this.context.getSharedPreferences(context.getString(R.string.default_preference_file), Context.MODE_PRIVATE);
    }

    public static AppSettings getInstance(Context context) {
        return new AppSettings(context);
    }

    /****  util ***/
    private boolean getBooleanResource(int key) {
        return context.getResources().getBoolean(key);
    }

    private int getIntegerResource(int key) {
        return context.getResources().getInteger(key);
    }

    public void markTourComplete() {
        this.preferences.edit().putBoolean("pref_tour_complete", true).apply();
        // Stores the installed versionCode next to the flag; if the package lookup fails, only the
        // flag is written and the old saved version stays.
        PackageInfo packageInfo = AppSettings.getPackageInfo2(context);
        if (packageInfo != null) {
            this.preferences.edit().putInt("pref_app_version", packageInfo.versionCode).apply();
        }
    }

    public boolean isTourComplete() {
        int oldVersion = getSavedAppVersion();
        int currentVersion = getIntegerResource(R.integer.feature_enable_o110_version_code);
        // Example: a saved version of 0 (never marked) against any positive threshold returns
        // false before the flag is even read.
        if (oldVersion < currentVersion) {
            Log.w("AppSettings", "upgrade to new version, need new tutorial");
            return false;
        }

        return this.preferences != null && this.preferences.getBoolean("pref_tour_complete", false);

    }

    public int getSavedAppVersion() {
        int version = 0;
        if (this.preferences != null) version = this.preferences.getInt("pref_app_version", 0);
        return version;
    }

    public static PackageInfo getPackageInfo2(final Context context) {
        if (context == null) return null;
        PackageInfo info = null;
        try {
            ComponentName compoenet = new ComponentName(context, AppSettings.class);
            PackageManager pm = context.getPackageManager();

            // Looks up the package that owns this class, which is this app; returns null if it is
            // not found.
            info = pm.getPackageInfo(compoenet.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("AppSettings", "wtf, why no name??? " + e.getMessage());
        }

        return info;
    }

    @Deprecated
    public String getYoutubePrivacy() {
        return preferences.getString("pref_youtube_privacy", null);
    }

    @Deprecated
    public void setYoutubePrivacy(String privacy) {
        SharedPreferences.Editor editor = preferences.edit();
        // A null value deletes the key, so getYoutubePrivacy then returns its null default.
        if (privacy != null)
            editor.putString("pref_youtube_privacy", privacy);
        else
            editor.remove("pref_youtube_privacy");
        editor.apply();
    }

    public void setYoutubeOauth2(boolean isSingIn){
        preferences.edit().putBoolean("pref_youtube_oauth2", isSingIn).apply();
    }

    public boolean isYoutubeOauth2Enabled() {
        // Reads a boolean resource, not the flag written by setYoutubeOauth2.
        return getBooleanResource(R.bool.feature_youtube_use_oauth);
    }



}
