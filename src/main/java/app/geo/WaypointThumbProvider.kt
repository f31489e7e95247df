package app.geo

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import com.miberen.mapapp.MapViewHolder
import sensors.BoundingBox
import sensors.GeoPoint3
import sensors.ScreenPoint

/**
 * Draws a line through points on the map: stretches wholly outside the viewport are left out
 * (the line is broken there), the rest is drawn as one path.
 */
class WaypointThumbProvider {

    private val path = Path()
    private val screenPoint = ScreenPoint()

    /** Draws [points] with [paint]; the number of stretches drawn. */
    fun drawPoints(canvas: Canvas, mapView: MapViewHolder, viewport: BoundingBox, points: List<GeoPoint3>, paint: Paint): Int {
        path.rewind()
        var open = false
        var drawn = 0
        for (i in 1 until points.size) {
            val p0 = points[i - 1]
            val p1 = points[i]
            if (outside(viewport, p0, p1)) {
                open = false
                continue
            }
            if (!open) {
                mapView.toScreen(p0.latitude, p0.longitude, screenPoint, false)
                path.moveTo(screenPoint.x, screenPoint.y)
                open = true
            }
            mapView.toScreen(p1.latitude, p1.longitude, screenPoint, false)
            path.lineTo(screenPoint.x, screenPoint.y)
            drawn++
        }
        if (drawn > 0) canvas.drawPath(path, paint)
        return drawn
    }

    /** True when the stretch lies on one side of the viewport, so none of it can show. */
    private fun outside(v: BoundingBox, p0: GeoPoint3, p1: GeoPoint3): Boolean =
        (p0.latitude > v.north && p1.latitude > v.north) || (p0.latitude < v.south && p1.latitude < v.south) ||
            (p0.longitude > v.east && p1.longitude > v.east) || (p0.longitude < v.west && p1.longitude < v.west)

    companion object {
        /** A view id not used yet (for views inflated more than once into one parent). */
        @JvmStatic
        fun nextId(): Int = View.generateViewId()
    }
}
