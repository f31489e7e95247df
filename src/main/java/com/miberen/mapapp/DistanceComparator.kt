package com.miberen.mapapp

import app.geo.DistanceCalculator
import sensors.GeoPoint

/**
 * Compare the distance of the destination of two different points from
 * one point of origin.
 */
class DistanceComparator : Comparator<GeoPoint> {

    /**
     * Set both fields before sorting. Every comparison measures from this origin.
     */
    var originLat = 0.0
    var originLon = 0.0

    private val distanceCalc = DistanceCalculator()

    override fun compare(lhs: GeoPoint, rhs: GeoPoint): Int {
        val d1 = distanceCalc.distanceFrom(lhs, originLat, originLon)
        val d2 = distanceCalc.distanceFrom(rhs, originLat, originLon)
        val max = Math.max(d1, d2).toInt()

        // The sign says which point is farther; equal distances give 0. The magnitude is the larger
        // distance truncated, but at least 1, e.g. 120.7 versus 80.2 gives 120.
        return d1.compareTo(d2) * Math.max(max, 1)
    }
}
