// A stand-in for the Google Play Billing Library (com.android.billingclient), in this project's stubs/.
// Play Billing is not served on Maven Central; this keeps only the members the app calls.
// It connects, reports billing supported and answers unpaid: no purchases unless a test sets one
// through BillingStandIn.
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in store behind {@link BillingClient}: setup answers OK, nothing is owned and nothing
 * is offered. Only tests change it (a failing setup, an owned purchase, a completed purchase, an
 * offered product); {@link #reset()} brings back the unpaid store.
 */
public final class BillingStandIn {
    static final class Owned {
        final String productType;
        final Purchase purchase;

        Owned(String productType, Purchase purchase) {
            this.productType = productType;
            this.purchase = purchase;
        }
    }

    private static BillingResult setup = new BillingResult(BillingClient.BillingResponseCode.OK, "");
    private static final List<Owned> owned = new ArrayList<>();
    private static final Map<String, ProductDetails> products = new HashMap<>();
    private static final List<String> launched = new ArrayList<>();
    private static final List<PurchasesUpdatedListener> clients = new ArrayList<>();

    private BillingStandIn() {}

    public static synchronized void setSetupResult(int responseCode, String debugMessage) {
        setup = new BillingResult(responseCode, debugMessage);
    }

    public static synchronized void addPurchase(String productType, Purchase purchase) {
        owned.add(new Owned(productType, purchase));
    }

    /** A purchase completed in the store: owned from now on, and reported paid to the clients' listeners. */
    public static void completePurchase(String productType, Purchase purchase) {
        addPurchase(productType, purchase);
        List<Purchase> paid = new ArrayList<>();
        paid.add(purchase);
        for (PurchasesUpdatedListener client : clients()) {
            new Handler(Looper.getMainLooper()).post(() ->
                    client.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), paid));
        }
    }

    public static synchronized void addProduct(ProductDetails details) {
        products.put(details.getProductId(), details);
    }

    public static synchronized void reset() {
        setup = new BillingResult(BillingClient.BillingResponseCode.OK, "");
        owned.clear();
        products.clear();
        launched.clear();
        clients.clear();
    }

    /** Ids of the products whose purchase flow was launched, in order (the store sells none of them). */
    public static synchronized List<String> launchedFlows() { return new ArrayList<>(launched); }

    static synchronized BillingResult setupResult() { return setup; }

    static synchronized List<Owned> owned() { return new ArrayList<>(owned); }

    static synchronized void clientBuilt(PurchasesUpdatedListener listener) { clients.add(listener); }

    static synchronized List<PurchasesUpdatedListener> clients() { return new ArrayList<>(clients); }

    static synchronized ProductDetails product(String id) { return products.get(id); }

    static synchronized void flowLaunched(BillingFlowParams params) {
        for (BillingFlowParams.ProductDetailsParams p : params.getProductDetailsParamsList()) {
            launched.add(p.getProductDetails().getProductId());
        }
    }
}
