package com.miberen.mapapp

import sensors.GeoPoint

/** Turns a read lat/lon pair into a map point. */
interface PointSource {
    /** Puts the point for [lat]/[lon] into [reuseGP]; `false` rejects the point. */
    fun getPoint(lat: Double, lon: Double, reuseGP: GeoPoint): Boolean
}
