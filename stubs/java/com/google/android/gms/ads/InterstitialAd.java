/*
 * Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads), which no package
 * registry serves. An ad service is not rebuilt: this plain stand-in never loads an ad, so every
 * load ends in the listener's onAdFailedToLoad (no fill), isLoaded() stays false and show() shows
 * nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    /** The "no fill" error code of a failed load. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) { }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() { }
}
