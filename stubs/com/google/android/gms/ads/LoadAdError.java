// A stand-in for the Google Mobile Ads SDK (play-services-ads), in this project's stubs/.
// The SDK is not served on Maven Central; this keeps only the members the app calls. It loads no ad:
// every load ends in onAdFailedToLoad (no fill), so the app's ad paths run to their end.
package com.google.android.gms.ads;

public final class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }

    static LoadAdError noFill() { return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad to show (stand-in)."); }

    @Override
    public String toString() { return code + ": " + message; }
}
