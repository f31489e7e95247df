package com.miberen.mapapp

/** The text of a legend entry from its key, e.g. "forest_area" to "Forest area". */
object LegendLabel {
    @JvmStatic
    fun fromKey(key: String): String =
        key.trim().replace('_', ' ').replaceFirstChar { it.uppercaseChar() }
}
