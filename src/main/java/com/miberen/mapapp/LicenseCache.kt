package com.miberen.mapapp

import android.content.Context

/**
 * The licence state last learned from the store in this process: the product that enabled the
 * pro version, if any. It answers for the store while billing has failed.
 */
class LicenseCache private constructor() {

    @Volatile
    var proSku: String? = null

    fun isPro(): Boolean = proSku != null

    companion object {
        private val instance = LicenseCache()

        fun get(ctx: Context): LicenseCache = instance

        internal fun store(sku: String?) {
            instance.proSku = sku
        }
    }
}
