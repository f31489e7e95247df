/*
 * Returns every point with latitude and longitude exchanged, and always succeeds.
 */
package com.miberen.mapapp

import sensors.GeoPoint

class SwapAxesPointSource : PointSource {
    override fun getPoint(lat: Double, lon: Double, reuseGP: GeoPoint): Boolean {
        reuseGP.setLatLon(lon, lat)

        return true
    }
}
