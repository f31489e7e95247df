package com.miberen.mapapp

/**
 * A product of the store the app may query: its id and whether it is a subscription.
 */
interface InAppProduct {
    val sku: String

    fun isSubscription(): Boolean

    /** Excluded products are never queried. */
    fun isExcluded(): Boolean
}
