/*
 * Stand-in for Google Mobile Ads' AdListener, an ad service that is not served here: the callback
 * that the app overrides; the stand-in InterstitialAd never calls it.
 */
package com.google.android.gms.ads;

/**
 * Only onAdLoaded here; the library's class has more callbacks.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
