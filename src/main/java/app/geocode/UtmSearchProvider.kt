/*
 * Reads a term of two whole numbers separated by spaces as a bearing and a distance from the
 * device location, and offers the projected points as coordinate results. Each number within ±360
 * is tried as the bearing, with the other number as the distance, so one term can yield zero, one
 * or two results. Without a location, or when the term does not match, an empty list is returned.
 */
package app.geocode

import android.content.Context
import android.location.Location
import app.geo.GeoMath
import app.geo.Logger
import app.geo.MeasureValue
import app.geo.UnitConverter
import res.AppStrings
import sensors.BoundingBox
import sensors.GeoPoint
import java.util.regex.Pattern

/**
 * Provider that resolves two entered numbers as angle and distance relative to the current location.
 */
class UtmSearchProvider : SearchProvider {
    override val isEnabled: Boolean = true

    private val pattern = Pattern.compile("([0-9]+) +([0-9]+)")
    /**
     * Reused by every projection and read right after it, so the second projection overwrites the
     * first point. Concurrent searches on one instance would share this object.
     */
    private val scratchPoint = GeoPoint()
    private val coordFormatter = MeasureValue()
    private val utmConverter = GeoMath.Projection()

    private fun formatUtmResult(ctx: Context, bearing: Double, distance: Double): String? {
        // Gives "distance / compass point (bearing)".
        return """
            ${UnitConverter.formatMeters(distance, coordFormatter).format(ctx)} / ${UnitConverter.formatCompassDirection(bearing.toFloat())} (${UnitConverter.formatBearing(bearing.toFloat(), coordFormatter).format(ctx)})
            """.trimIndent()
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        val results = mutableListOf<SearchResult>()
        if (location != null) {
            val m = pattern.matcher(searchTerm)
            if (m.matches() && m.groupCount() >= 2) {
                try {
                    val val1 = m.group(1).toDouble()
                    val val2 = m.group(2).toDouble()
                    val locationDesc = ctx.getString(AppStrings.locationDesc)
                    val lat = location.latitude
                    val lon = location.longitude

                    fun checkRange(value: Double): Boolean {
                        return value in -360.0..360.0
                    }

                    // Example: "45 1000" gives one result, at bearing 45 and distance 1000,
                    // because 1000 is out of range as a bearing. "90 200" gives two results, the
                    // second with bearing 200 and distance 90.
                    if (checkRange(val1)) {
                        // The third argument is the distance and the fourth the bearing, matching
                        // the order given to formatUtmResult.
                        utmConverter.project(lat, lon, val2, val1, scratchPoint)
                        val resLat = scratchPoint.latitude
                        val resLon = scratchPoint.longitude
                        val fmtUtm = formatUtmResult(ctx, val1, val2)
                        val result = SearchResult("MAPCO", locationDesc, resLat, resLon, fmtUtm)
                        result.category = "Coordinate"
                        results += result
                    }
                    if (checkRange(val2)) {
                        utmConverter.project(lat, lon, val1, val2, scratchPoint)
                        val resLat = scratchPoint.latitude
                        val resLon = scratchPoint.longitude
                        val fmtUtm = formatUtmResult(ctx, val2, val1)
                        val result = SearchResult("MAPCO", locationDesc, resLat, resLon, fmtUtm)
                        result.category = "Coordinate"
                        results += result
                    }
                } catch (e: Exception) {
                    Logger.log(e)
                }
            }
        }
        return results
    }

    companion object {
    }
}
