package com.miberen.mapapp

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams

object ProductQueryMapper {

    /** The query entry for a product: its id with the store's type for subscriptions or one-time products. */
    fun toQueryProduct(product: InAppProduct): QueryProductDetailsParams.Product =
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(product.sku)
            .setProductType(if (product.isSubscription()) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP)
            .build()
}
