/*
 * Converts a route point to a GeoPoint of latitude and longitude only, dropping the altitude.
 */
package navigation

import sensors.GeoPoint

fun RoutePoint.toGeoLocation(): GeoPoint = GeoPoint(latitude, longitude)
