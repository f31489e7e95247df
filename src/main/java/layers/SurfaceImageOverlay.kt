package layers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import app.waypoints.MapOverlay
import com.miberen.mapapp.MapViewHolder
import sensors.BoundingBox
import sensors.ScreenPoint

/** An image laid over the map: stretched to the screen rectangle of its bounding box. */
class SurfaceImageOverlay(ctx: Context) : MapOverlay() {

    private var image: Bitmap? = null
    private var bounds: BoundingBox? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = 200 }
    private val nw = ScreenPoint()
    private val se = ScreenPoint()
    private val dst = RectF()

    @Synchronized
    fun setImage(bitmap: Bitmap, bbox: BoundingBox) {
        if (image !== bitmap) releaseBitmap()
        image = bitmap
        bounds = bbox
    }

    fun setOpacity(alpha: Int) {
        paint.alpha = alpha
    }

    @Synchronized
    override fun releaseBitmap() {
        image?.recycle()
        image = null
    }

    @Synchronized
    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
        val bmp = image?.takeIf { !it.isRecycled } ?: return
        val box = bounds ?: return
        mapView.toScreen(box.north, box.west, nw, false)
        mapView.toScreen(box.south, box.east, se, false)
        dst.set(nw.x, nw.y, se.x, se.y)
        dst.sort()
        projection?.mapRect(dst)
        canvas.drawBitmap(bmp, null, dst, paint)
    }
}
