package com.miberen.mapapp

import android.content.Context
import app.geo.DistanceCalculator
import sensors.GeoPoint

/**
 * Helpers for showing a calculated route's geometry.
 */
class RoutingUtils(ctx: Context) {

    /** A direction mark on the route: at [position], pointing [bearing] degrees clockwise from north. */
    class Arrow(val position: GeoPoint, val bearing: Float)

    /**
     * One arrow per leg of [contour] between the indices [from] and [to] (both inclusive): at the
     * leg's middle, in the direction of travel. Legs of zero length get none.
     */
    fun createArrows(contour: List<GeoPoint>, from: Int, to: Int): ArrayList<Arrow> {
        val arrows = ArrayList<Arrow>()
        for (i in from.coerceAtLeast(0) until to.coerceAtMost(contour.size - 1)) {
            val a = contour[i]
            val b = contour[i + 1]
            if (a.latitude == b.latitude && a.longitude == b.longitude) continue
            val mid = GeoPoint((a.latitude + b.latitude) / 2, (a.longitude + b.longitude) / 2)
            arrows.add(Arrow(mid, DistanceCalculator.bearing(a.latitude, a.longitude, b.latitude, b.longitude).toFloat()))
        }
        return arrows
    }
}
