// A stand-in for the Google Play Billing Library (com.android.billingclient), in this project's stubs/.
// Play Billing is not served on Maven Central; this keeps only the members the app calls.
// It connects, reports billing supported and answers unpaid: no purchases unless a test sets one
// through BillingStandIn.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    public static final class ProductDetailsParams {
        private final ProductDetails productDetails;
        private final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public ProductDetails getProductDetails() { return productDetails; }

        public String getOfferToken() { return offerToken; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            public Builder setProductDetails(ProductDetails productDetails) { this.productDetails = productDetails; return this; }

            public Builder setOfferToken(String offerToken) { this.offerToken = offerToken; return this; }

            public ProductDetailsParams build() {
                if (productDetails == null) throw new IllegalArgumentException("ProductDetails is required");
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }

    private final List<ProductDetailsParams> productDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> list) { this.productDetailsParamsList = list; }

    public List<ProductDetailsParams> getProductDetailsParamsList() { return productDetailsParamsList; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> list = new ArrayList<>();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { this.list = new ArrayList<>(list); return this; }

        public BillingFlowParams build() {
            if (list.isEmpty()) throw new IllegalArgumentException("Details of the products must be provided.");
            return new BillingFlowParams(list);
        }
    }
}
