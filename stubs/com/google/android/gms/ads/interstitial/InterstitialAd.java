// A stand-in for the Google Mobile Ads SDK (play-services-ads), in this project's stubs/.
// The SDK is not served on Maven Central; this keeps only the members the app calls. It loads no ad:
// every load ends in onAdFailedToLoad (no fill), so the app's ad paths run to their end.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/** No interstitial is ever loaded: load reports no fill. */
public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad to show (stand-in).")));
    }

    public abstract void show(Activity activity);
}
