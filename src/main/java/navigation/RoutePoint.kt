/*
 * Route vertex with mutable progress fields. Equality and hashing use only latitude, longitude and
 * altitude, never the progress fields.
 */
package navigation

import sensors.GeoPoint3

data class RoutePoint(
    override val latitude: Double,
    override val longitude: Double,
    override var altitude: Float
): GeoPoint3 {
    constructor(gp: GeoPoint3) : this(gp.latitude, gp.longitude, gp.altitude)

    override val isValid: Boolean = true
    override var time: Long = 0
    override var isSnapped: Boolean = false
    /**
     * Cumulative route length up to this point, filled in when the route is built; it stays 0 for
     * the first point.
     */
    var passedDistance = 0.0
    var isPassed: Boolean = false
    override var index: Int = -1
}
