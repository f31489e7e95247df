/*
 * Reverse-geocodes a GeoPoint3 by passing its latitude and longitude to reverseGeocode.
 */
package app.geocode

import sensors.GeoPoint3

fun BaseLayerFragment.reverseLookup(gp: GeoPoint3): String? {
    return reverseGeocode(gp.latitude, gp.longitude)
}
