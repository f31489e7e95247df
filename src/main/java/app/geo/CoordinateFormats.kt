package app.geo

import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan
import sensors.BoundingBox
import sensors.GeoPoint3

/**
 * Coordinate text for files and requests, path lengths, and the web-mercator zoom level that
 * fits a box into a view.
 */
class CoordinateFormats {

    /**
     * Whether the leg a-b may cross the box: false only when both ends lie beyond the same side
     * of it.
     */
    fun isSegmentVisible(a: GeoPoint3, b: GeoPoint3, box: BoundingBox): Boolean = !(
        (a.latitude > box.north && b.latitude > box.north) ||
            (a.latitude < box.south && b.latitude < box.south) ||
            (a.longitude > box.east && b.longitude > box.east) ||
            (a.longitude < box.west && b.longitude < box.west)
        )

    /** Plain decimal text with a dot, as files and web requests take it. */
    object CoordinateFormat {
        /** Degrees with up to seven decimals, e.g. "8.6821267". */
        @JvmStatic
        fun format(degrees: Double): String = CoordinateFormatter.format(degrees)

        @JvmStatic
        fun formatCoordinate(degrees: Double): String = CoordinateFormatter.format(degrees)

        /** Metres with at most one decimal, e.g. "123.5". */
        @JvmStatic
        fun formatAltitude(metres: Number): String = CoordinateFormatter.formatAltitude(metres)
    }

    companion object {
        /** The deepest zoom level web maps use. */
        const val MAX_ZOOM = 21

        @JvmStatic
        fun format(degrees: Double): String = CoordinateFormat.format(degrees)

        @JvmStatic
        fun formatCoordinate(degrees: Double): String = CoordinateFormat.formatCoordinate(degrees)

        @JvmStatic
        fun formatAltitude(metres: Number): String = CoordinateFormat.formatAltitude(metres)

        /** Length of the path in metres along great circles. */
        @JvmStatic
        fun totalDistance(points: List<GeoPoint3>): Double = DistanceCalculator().totalDistance(points)

        @JvmStatic
        fun getTotalDistance(points: List<GeoPoint3>): Double = totalDistance(points)

        /**
         * The highest zoom level, at most maxZoom and at least 0, at which the box fits into a
         * view of width x height pixels with tiles of tileSize pixels drawn at the given scale.
         */
        @JvmStatic
        fun calcZoom(box: BoundingBox, width: Int, height: Int, scale: Float, maxZoom: Int, tileSize: Int): Int {
            val dx = max(box.east - box.west, 0.0) / 360.0
            val dy = max(mercatorY(box.south) - mercatorY(box.north), 0.0)
            var zoom = 0
            while (zoom < maxZoom) {
                val worldPx = tileSize.toDouble() * scale * (1 shl (zoom + 1))
                if (dx * worldPx > width || dy * worldPx > height) break
                zoom++
            }
            return zoom
        }

        @JvmStatic
        fun getZoomToFit(box: BoundingBox, width: Int, height: Int, scale: Float, maxZoom: Int, tileSize: Int): Int =
            calcZoom(box, width, height, scale, maxZoom, tileSize)

        /** The zoom level that fits the box into width x height pixels of 256 px tiles. */
        @JvmStatic
        fun zoomLevelForBBox(box: BoundingBox, width: Int, height: Int): Int = calcZoom(box, width, height, 1f, MAX_ZOOM, 256)

        /** Web-mercator y of a latitude, 0 at the top of the map and 1 at the bottom. */
        private fun mercatorY(lat: Double): Double {
            val clamped = min(max(lat, -BoundingBox.MAX_LAT), BoundingBox.MAX_LAT)
            val rad = Math.toRadians(clamped)
            return (1.0 - ln(tan(rad) + 1.0 / kotlin.math.cos(rad)) / PI) / 2.0
        }
    }
}
