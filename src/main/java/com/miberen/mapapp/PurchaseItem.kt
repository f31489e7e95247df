/*
 * Pairs billing product details with an optional purchase.
 */
package com.miberen.mapapp

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

data class PurchaseItem(val productDetails: ProductDetails, val purchase: Purchase?) {

    /**
     * A missing purchase prints as "null".
     */
    override fun toString(): String = "$productDetails -> ${purchase?.toString()}"
}
