package com.miberen.mapapp

import java.util.Locale

/**
 * Display names of the regions the WMS server index files its servers under: a two-letter
 * country code gives the country's name in the device language, "eu" Europe, "ww" the world;
 * any other id is shown as it is.
 */
object RegionNames {

    @JvmStatic
    fun getRegionName(region: String?): String {
        val id = region?.trim()?.lowercase(Locale.ROOT) ?: return ""
        return when (id) {
            "eu" -> "Europe"
            "ww", "world" -> "World"
            else -> if (id.length == 2) Locale("", id).displayCountry.ifEmpty { region } else region
        }
    }
}
