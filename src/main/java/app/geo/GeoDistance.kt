/*
 * Delegates to DistanceCalculator's static haversine, so results match its distance overloads.
 */
package app.geo

import sensors.GeoPoint3

object GeoDistance {
    /** Great-circle distance in metres. */
    @JvmStatic
    fun distanceBetween(a: GeoPoint3, b: GeoPoint3): Double =
        DistanceCalculator.haversine(a.latitude, a.longitude, b.latitude, b.longitude)
}
