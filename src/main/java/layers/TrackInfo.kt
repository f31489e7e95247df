package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.waypoints.MapOverlay
import com.miberen.mapapp.MapViewHolder

/** The centre mark of the map: a cross in the middle of the view, where new points are placed. */
class TrackInfo(ctx: Context) : MapOverlay() {

    private val density = ctx.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0x21, 0x21, 0x21)
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }

    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
        val x = canvas.width / 2f
        val y = canvas.height / 2f
        val arm = 12 * density
        canvas.drawLine(x - arm, y, x + arm, y, paint)
        canvas.drawLine(x, y - arm, x, y + arm, paint)
    }
}
