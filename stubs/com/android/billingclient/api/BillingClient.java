// A stand-in for the Google Play Billing Library (com.android.billingclient), in this project's stubs/.
// Play Billing is not served on Maven Central; this keeps only the members the app calls.
// It connects, reports billing supported and answers unpaid: no purchases unless a test sets one
// through BillingStandIn.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The client: answers from the stand-in store {@link BillingStandIn} on the main thread. */
public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
        BillingStandIn.clientBuilt(listener);
    }

    /**
     * The context is ignored here, unlike the library, which uses it to bind to the Google Play
     * billing service.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        public Builder enablePendingPurchases() { pendingPurchases = true; return this; }

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchases) throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            return new BillingClient(listener);
        }
    }

    public boolean isReady() { return ready; }

    /**
     * This stub never calls onBillingServiceDisconnected, unlike the library, which calls it when
     * the connection to Google Play is lost; the setup result comes from BillingStandIn instead.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            BillingResult result = BillingStandIn.setupResult();
            ready = result.getResponseCode() == BillingResponseCode.OK;
            stateListener.onBillingSetupFinished(result);
        });
    }

    public void endConnection() { ready = false; }

    private BillingResult notReady() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        main.post(() -> {
            if (!ready) {
                responseListener.onQueryPurchasesResponse(notReady(), Collections.emptyList());
                return;
            }
            List<Purchase> out = new ArrayList<>();
            for (BillingStandIn.Owned owned : BillingStandIn.owned()) {
                if (owned.productType.equals(params.getProductType())) out.add(owned.purchase);
            }
            responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), out);
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        main.post(() -> {
            if (!ready) {
                responseListener.onProductDetailsResponse(notReady(), Collections.emptyList());
                return;
            }
            List<ProductDetails> out = new ArrayList<>();
            for (QueryProductDetailsParams.Product p : params.getProductList()) {
                ProductDetails details = BillingStandIn.product(p.getProductId());
                if (details != null && details.getProductType().equals(p.getProductType())) out.add(details);
            }
            responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), out);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        main.post(() -> {
            if (!ready) {
                responseListener.onAcknowledgePurchaseResponse(notReady());
                return;
            }
            boolean known = false;
            for (BillingStandIn.Owned owned : BillingStandIn.owned()) {
                if (owned.purchase.getPurchaseToken().equals(params.getPurchaseToken())) known = true;
            }
            responseListener.onAcknowledgePurchaseResponse(known
                    ? new BillingResult(BillingResponseCode.OK, "")
                    : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token"));
        });
    }

    /** The stand-in store sells nothing: the flow ends at once with the item unavailable. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no Google Play purchase screen opens, unlike in the library;
        // a launch is only recorded while connected.
        if (ready) BillingStandIn.flowLaunched(params);
        BillingResult result = ready
                ? new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "No purchases in this build")
                : notReady();
        main.post(() -> listener.onPurchasesUpdated(result, null));
        return result;
    }
}
