/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads), which no package registry
 * serves. Plain: the callbacks the app overrides, doing nothing by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() { }

    public void onAdFailedToLoad(int errorCode) { }
}
