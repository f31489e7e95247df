package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences

/**
 * The last known info of WMS layers (title, abstract, legend), kept across starts so the legend
 * drawer can show it offline. One text value per key, in its own preferences file.
 */
class WmsInfoCache private constructor(ctx: Context) {

    private val prefs: SharedPreferences = ctx.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun getValue(key: String): String? = prefs.getString(key, null)

    fun putValue(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    companion object {
        private const val FILE_NAME = "wms_info_cache"

        /** The cache of the app [ctx] belongs to (the preferences file is shared, so nothing is kept here). */
        @JvmStatic
        fun getInstance(ctx: Context): WmsInfoCache = WmsInfoCache(ctx)
    }
}
