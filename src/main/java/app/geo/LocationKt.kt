package app.geo

import android.location.Location
import sensors.GeoPoint

/**
 * Apply the position of the given [Location] to this geographical point.
 */
fun GeoPoint.applyTo(loc: Location) {
    // Only latitude and longitude are copied; the other Location fields are ignored.
    setLatLon(loc.latitude, loc.longitude)
}

/** Convert [Location] to [GeoPoint] */
fun Location.toGeoPoint(name: String? = null): GeoPoint {
    return GeoPoint(latitude, longitude).apply {
        // The name property is set only for a non-null, non-blank name.
        if (name != null && !name.isBlank()) {
            setProperty("name", name)
        }
    }
}
