// A stand-in for the Google Play Billing Library (com.android.billingclient), in this project's stubs/.
// Play Billing is not served on Maven Central; this keeps only the members the app calls.
// It connects, reports billing supported and answers unpaid: no purchases unless a test sets one
// through BillingStandIn.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) { this.purchaseToken = purchaseToken; }

    public String getPurchaseToken() { return purchaseToken; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; return this; }

        public AcknowledgePurchaseParams build() {
            if (purchaseToken == null) throw new IllegalArgumentException("Purchase token must be set");
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
