package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.waypoints.MapOverlay
import com.miberen.mapapp.MapViewHolder
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.ScreenPoint

/** Text labels at map positions (the names of shown geo objects), with a light halo. */
class GeoLabelOverlay(ctx: Context, textSize: Float) : MapOverlay() {

    class Label(val position: GeoPoint, val text: String)

    private val labels = ArrayList<Label>()
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3 * ctx.resources.displayMetrics.density
        this.textSize = textSize
        textAlign = Paint.Align.CENTER
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x26, 0x32, 0x38); this.textSize = textSize; textAlign = Paint.Align.CENTER }
    private val p = ScreenPoint()
    private val viewport = BoundingBox()

    @Synchronized
    fun addLabel(position: GeoPoint, label: String) {
        labels.add(Label(position, label))
    }

    @Synchronized
    fun clear() {
        labels.clear()
    }

    @Synchronized
    fun labelCount() = labels.size

    @Synchronized
    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
        mapView.fillViewport(viewport)
        for (l in labels) {
            if (!viewport.contains(l.position)) continue
            transform(mapView, l.position, projection, p)
            canvas.drawText(l.text, p.x, p.y, halo)
            canvas.drawText(l.text, p.x, p.y, text)
        }
    }
}
