package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the ids of verified purchases, so they are known when the store can't be reached.
 */
class PurchaseCache private constructor(ctx: Context) {

    private val prefs: SharedPreferences = ctx.getSharedPreferences("purchase_cache", Context.MODE_PRIVATE)

    fun cacheSkus(ctx: Context, skus: Collection<String>) {
        prefs.edit().putStringSet("skus", HashSet(skus)).apply()
    }

    fun loadSkus(): Set<String> = prefs.getStringSet("skus", null)?.toSet() ?: emptySet()

    companion object : SingletonHolder<PurchaseCache, Context>({ PurchaseCache(it.applicationContext) }) {
        fun getInstance(ctx: Context): PurchaseCache = get(ctx)
    }
}
