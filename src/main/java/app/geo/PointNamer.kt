/*
 * Formats a Location by passing its latitude and longitude to formatCoordinates.
 */
package app.geo

import android.location.Location

abstract class PointNamer : StatusMessage(), CoordinateFormatter {
    open fun formatLocation(loc: Location): String {
        return formatCoordinates(loc.latitude, loc.longitude)
    }
}
