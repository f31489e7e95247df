// A stand-in for the Google Mobile Ads SDK (play-services-ads), in this project's stubs/.
// The SDK is not served on Maven Central; this keeps only the members the app calls. It loads no ad:
// every load ends in onAdFailedToLoad (no fill), so the app's ad paths run to their end.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError error) {}
}
