package com.miberen.mapapp

/**
 * Receives the product the user picked in the purchase list, to buy it.
 */
interface PurchaseSelectionListener {
    fun onPurchaseSelected(productDetailsAndPurchase: PurchaseItem)
}
