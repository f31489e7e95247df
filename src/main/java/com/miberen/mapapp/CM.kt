package com.miberen.mapapp

import java.util.Locale

/** Text case helpers. */
object CM {

    /** [s] with its first letter in upper case: "peak" gives "Peak". */
    @JvmStatic
    fun capitalize(s: String): String = s.replaceFirstChar { it.titlecase(Locale.getDefault()) }
}
