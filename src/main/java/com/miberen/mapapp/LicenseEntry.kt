package com.miberen.mapapp

/**
 * A store product that grants licence features.
 *
 * @param sku the product id
 * @param enablesPro whether owning it enables the pro version
 * @param subscription whether it is a subscription (else a one-time purchase)
 * @param isBeta beta products are queried but never count as the pro product
 */
data class LicenseEntry(
    override val sku: String,
    val enablesPro: Boolean,
    private val subscription: Boolean = false,
    val isBeta: Boolean = false
) : InAppProduct {

    override fun isSubscription(): Boolean = subscription

    override fun isExcluded(): Boolean = false
}
