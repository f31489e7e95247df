package model

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import app.geo.DistanceCalculator
import app.geo.GeoUtils
import com.miberen.mapapp.MapViewHolder
import sensors.BoundingBox
import sensors.GeoPoint3
import sensors.ScreenPoint

/**
 * Draws a polyline of lat/lon points (a route from the route service) with a shadow under it.
 * Legs outside the visible box are left out, and points closer to the last drawn one than a
 * pixel's ground distance are skipped.
 */
class PolylineRenderer {

    private var points: List<GeoPoint3> = emptyList()
    private val path = Path()
    private val screen = ScreenPoint()
    private val distanceCalculator = DistanceCalculator()
    private val geoUtils = GeoUtils()

    fun setPoints(points: List<GeoPoint3>) {
        this.points = points
    }

    /** [metersPerPixel] as RouteRequester.calculateScale gives it for the map's zoom. */
    fun render(canvas: Canvas, mapView: MapViewHolder, bounds: BoundingBox, metersPerPixel: Float, stroke: Paint, shadow: Paint) {
        val pts = points
        if (pts.size < 2) return
        path.rewind()
        var last: GeoPoint3? = null
        var open = false
        for (i in 1 until pts.size) {
            val a = pts[i - 1]
            val b = pts[i]
            if (!geoUtils.isWithinBounds(a, b, bounds)) {
                open = false
                continue
            }
            if (!open) {
                mapView.toScreen(a, screen)
                path.moveTo(screen.x, screen.y)
                last = a
                open = true
            }
            // The last point of the line is always drawn so the route ends where it should.
            if (i < pts.size - 1 && last != null && distanceCalculator.distance(last, b) < metersPerPixel) continue
            mapView.toScreen(b, screen)
            path.lineTo(screen.x, screen.y)
            last = b
        }
        canvas.drawPath(path, shadow)
        canvas.drawPath(path, stroke)
    }
}
