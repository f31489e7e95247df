package com.miberen.mapapp

/**
 * Receives the products the store offers (with the purchase of each, if any) or an error text.
 */
interface ProductDetailsListener {
    fun onProductsAvailable(products: List<PurchaseItem>)

    fun onError(msg: String)
}
