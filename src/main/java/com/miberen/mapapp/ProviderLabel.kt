package com.miberen.mapapp

import java.util.Locale

/** Short labels of location providers and altitude sources for the data fields. */
object ProviderLabel {

    /** "gps" gives "GPS", "network" "NET"; no provider gives an empty label. */
    fun getLabel(provider: String?): String = when (provider) {
        null -> ""
        "network" -> "NET"
        else -> provider.uppercase(Locale.ROOT)
    }

    /** The kind of an altitude source (sensors.AltitudeSource.source): 0 the fix, 1 a barometer, else elevation data. */
    fun getSourceLabel(source: Int): String = when (source) {
        0 -> getLabel("gps")
        1 -> "BARO"
        else -> "DEM"
    }
}
