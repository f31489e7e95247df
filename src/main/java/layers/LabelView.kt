package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.waypoints.MapOverlay
import com.miberen.mapapp.MapViewHolder
import java.util.Locale
import sensors.GeoPoint

/**
 * The centre-coordinates overlay: a cross at the centre of the map and the centre's latitude and
 * longitude written in a box at the bottom.
 */
class LabelView(ctx: Context) : MapOverlay() {

    private val density = ctx.resources.displayMetrics.density
    private val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        strokeWidth = 2 * density
    }
    private val boxPaint = Paint().apply { color = Color.argb(0xC0, 0xFF, 0xFF, 0xFF) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 14 * density
        textAlign = Paint.Align.CENTER
    }
    private val center = GeoPoint()

    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
        val cx = canvas.width / 2f
        val cy = canvas.height / 2f
        val arm = 12 * density
        canvas.drawLine(cx - arm, cy, cx + arm, cy, crossPaint)
        canvas.drawLine(cx, cy - arm, cx, cy + arm, crossPaint)
        mapView.fillCenter(center)
        val text = format(center.latitude, center.longitude)
        val half = textPaint.measureText(text) / 2 + 6 * density
        val bottom = canvas.height - 8 * density
        val top = bottom - textPaint.textSize - 8 * density
        canvas.drawRect(cx - half, top, cx + half, bottom, boxPaint)
        canvas.drawText(text, cx, bottom - 4 * density - textPaint.descent(), textPaint)
    }

    companion object {
        /** "52.52000° N, 13.40500° E" */
        fun format(lat: Double, lon: Double): String = String.format(
            Locale.US, "%.5f° %s, %.5f° %s",
            Math.abs(lat), if (lat >= 0) "N" else "S", Math.abs(lon), if (lon >= 0) "E" else "W"
        )
    }
}
