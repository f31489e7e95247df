package app.waypoints

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import com.miberen.mapapp.MapViewHolder
import sensors.GeoPoint3
import sensors.ScreenPoint

/**
 * Something the map view draws over its tiles: it is drawn in [draw] each frame, in z order, while
 * it is enabled.
 */
abstract class MapOverlay {

    /** Where a frame goes: the screen, or a bitmap (print, export, thumbnails). */
    enum class DrawTarget { Screen, Bitmap }

    private var enabled = true
    private var zValue = 0
    private var id = 0

    /** Margin (px) around the screen inside which overlays still draw their items. */
    protected var clipMargin = 0f

    /** The application context, once the overlay is attached to one. */
    protected var context: Context? = null
        private set

    var isEnabled: Boolean
        get() = enabled
        @JvmName("changeEnabled") set(value) = setEnabled(value)

    open fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /** Drawn only while enabled. */
    var active: Boolean
        get() = enabled
        @JvmName("changeActive") set(value) {
            enabled = value
        }

    var zOrder: Int
        get() = zValue
        @JvmName("changeZOrder") set(value) = setZOrder(value)

    var zIndex: Int
        get() = zValue
        set(value) = setZOrder(value)

    /** Overlays with a higher z order are drawn later (on top). */
    fun setZOrder(z: Int) {
        zValue = z
    }

    val overlayId: Int
        get() = id

    fun setOverlayId(overlayId: Int) {
        id = overlayId
    }

    fun attachContext(ctx: Context) {
        context = ctx
    }

    /**
     * Draws the overlay; [sourceToScreen] maps the drawing (e.g. of a cached bitmap) to the screen
     * when a frame is drawn moved or scaled. The default hands over to [onDraw].
     */
    open fun draw(canvas: Canvas, mapView: MapViewHolder, drawTarget: DrawTarget, sourceToScreen: Matrix?) {
        onDraw(canvas, mapView, drawTarget, sourceToScreen)
    }

    /** Overlays that draw through onDraw override this. */
    protected open fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
    }

    /**
     * Screen position of [point] in [out], through [matrix] if given.
     */
    protected fun transform(mapView: MapViewHolder, point: GeoPoint3, matrix: Matrix?, out: ScreenPoint): ScreenPoint {
        mapView.toScreenPoint(point, out)
        if (matrix != null) {
            val pts = floatArrayOf(out.x, out.y)
            matrix.mapPoints(pts)
            out.set(pts[0], pts[1])
        }
        return out
    }

    open fun getName(ctx: Context): String = javaClass.simpleName

    open fun getTitle(ctx: Context): String? = null

    /** Frees what the overlay holds (bitmaps, listeners); it is not drawn afterwards. */
    open fun release() {
        releaseBitmap()
        onDestroy()
    }

    open fun releaseBitmap() {
    }

    open fun onDestroy() {
    }

    open fun onSaveState(outState: Bundle, key: String) {
        outState.putBoolean(buildKey(key, "enabled"), enabled)
    }

    open fun onRestoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        enabled = savedInstanceState.getBoolean(buildKey(key, "enabled"), enabled)
    }

    protected fun buildKey(key: String, name: String) = "$key.$name"
}
