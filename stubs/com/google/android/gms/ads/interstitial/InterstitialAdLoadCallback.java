// A stand-in for the Google Mobile Ads SDK (play-services-ads), in this project's stubs/.
// The SDK is not served on Maven Central; this keeps only the members the app calls. It loads no ad:
// every load ends in onAdFailedToLoad (no fill), so the app's ad paths run to their end.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {}

    public void onAdFailedToLoad(LoadAdError loadAdError) {}
}
