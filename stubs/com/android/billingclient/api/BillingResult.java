// A stand-in for the Google Play Billing Library (com.android.billingclient), in this project's stubs/.
// Play Billing is not served on Maven Central; this keeps only the members the app calls.
// It connects, reports billing supported and answers unpaid: no purchases unless a test sets one
// through BillingStandIn.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage == null ? "" : debugMessage;
    }

    public int getResponseCode() { return responseCode; }

    public String getDebugMessage() { return debugMessage; }

    @Override
    public String toString() { return "BillingResult{" + responseCode + ", " + debugMessage + "}"; }
}
