package com.miberen.mapapp

/**
 * Labels of the store's billing terms, looked up by key. A subscription's billing period (ISO 8601,
 * as the store gives it) has the key "subsprd_" + period, e.g. "subsprd_P1M".
 */
object BillingStrings {

    private val labels = mapOf(
        "subsprd_P1W" to "week",
        "subsprd_P4W" to "4 weeks",
        "subsprd_P1M" to "month",
        "subsprd_P2M" to "2 months",
        "subsprd_P3M" to "3 months",
        "subsprd_P4M" to "4 months",
        "subsprd_P6M" to "6 months",
        "subsprd_P8M" to "8 months",
        "subsprd_P1Y" to "year"
    )

    /** The label of the key; an unknown key is given back as it is. */
    fun lookup(key: String): String = labels[key] ?: key
}
