package com.miberen.mapapp

import android.content.Context

/**
 * Reference for the altitude - WGS84 (sometimes called ellipsoidal altitude, referenced from the ellipsoid)
 * or MSL (Mean sea level).
 */
enum class AltitudeReference {
    /**
     * WGS84, sometimes called ellipsoidal altitude since it is referenced from the ellipsoid model.
     */
    WGS84,

    /**
     * Altitude above the mean sea level
     */
    MSL;

    /**
     * The labels are fixed strings, returned unchanged in every locale.
     */
    fun getLabel(ctx: Context): String {
        val label = when (this) {
            WGS84 -> "WGS84"
            MSL -> "MSL"
        }

        return label
    }
}
