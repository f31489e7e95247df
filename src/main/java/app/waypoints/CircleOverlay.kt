/*
 * Marks a geographic point with a circle of fixed screen size. Each draw projects position through
 * transform into the reused ScreenPoint, then paints the fill and, on top of it, a stroke of the
 * same radius. Nothing is drawn while position is null.
 */
package app.waypoints

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.miberen.mapapp.MapViewHolder
import sensors.GeoPoint
import sensors.ScreenPoint

/** A circle of [radius] px on the picked [position]: filled, with a stroked edge. */
class CircleOverlay(ctx: Context, private val radius: Float, strokeColor: Int, strokeWidth: Float, fillColor: Int) : MapOverlay() {

    var position: GeoPoint? = null

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fillColor; style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = strokeColor; style = Paint.Style.STROKE; this.strokeWidth = strokeWidth }
    private val p = ScreenPoint()

    fun setPosition(lat: Double, lon: Double) {
        position = GeoPoint(lat, lon)
    }

    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
        val pos = position ?: return
        transform(mapView, pos, projection, p)
        canvas.drawCircle(p.x, p.y, radius, fill)
        // The stroke goes after the fill so the fill does not cover the edge.
        canvas.drawCircle(p.x, p.y, radius, stroke)
    }
}
