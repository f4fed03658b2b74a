/*
 * Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads), which no package registry
 * serves. An ad service is not rebuilt: this plain stand-in only remembers the app id it was
 * initialised with; no ad is ever requested or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static String appId;

    private MobileAds() { }

    public static void initialize(Context context, String applicationCode) {
        appId = applicationCode;
    }
}
