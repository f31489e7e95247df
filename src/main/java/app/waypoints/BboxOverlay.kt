/*
 * Draws a geographic bounding box over the map and lets the user reshape it by its corners. Each
 * draw projects the box's four corners to screen points, joins them into a closed path and strokes
 * it; in MASK mode it first fills everything outside the path, and then adds the handles and an
 * optional multi-line label. onTouch reuses the same projection to pick a handle on ACTION_DOWN,
 * then writes the touched geographic position into the box's edges while the finger moves. The
 * caller must route touch events to it.
 */
package app.waypoints

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import com.miberen.mapapp.MapViewHolder
import overlays.ZoomRange
import sensors.BoundingBox
import sensors.ScreenPoint

/**
 * A bounding box on the map: its outline, or in [Mode.MASK] the map outside it dimmed. With a
 * handle size its corners carry handles, and dragging one moves the box's two edges that meet there
 * ([onTouch]).
 */
class BboxOverlay(
    private val handleSize: Int,
    maskColor: Int,
    lineColor: Int,
    private val radius: Float
) : MapOverlay() {

    enum class Mode { OUTLINE, MASK }

    /**
     * Property initializers run before this body, so the paints already exist; with density 3 the
     * line becomes 6 px and the text 42 px. A handle size of 0 means no handles, so onTouch always
     * returns false.
     */
    constructor(ctx: Context) : this(0, DEFAULT_MASK_COLOR, DEFAULT_LINE_COLOR, 0f) {
        linePaint.strokeWidth = 2 * ctx.resources.displayMetrics.density
        textPaint.textSize = 14 * ctx.resources.displayMetrics.density
    }

    constructor(ctx: Context, bbox: BoundingBox?) : this(ctx) {
        this.bbox = bbox
    }

    /**
     * onTouch changes this object's edges in place, so whoever holds the same BoundingBox sees the
     * drag.
     */
    var bbox: BoundingBox? = null
    var mode = Mode.OUTLINE

    /** The zoom levels the box is shown at; all when null. */
    private var zoomRange: ZoomRange? = null

    /** Text drawn at the box's north-west corner, one line per line. */
    private var label: String? = null

    fun setZoomRange(range: ZoomRange?) {
        zoomRange = range
    }

    fun setBBox(box: BoundingBox?) {
        bbox = box
    }

    fun setLabel(text: String?) {
        label = text
    }

    var fittingMaskColor: Int
        get() = maskPaint.color
        set(value) {
            maskPaint.color = value
        }

    private val maskPaint = Paint().apply { color = maskColor; style = Paint.Style.FILL }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = lineColor
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = lineColor }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = lineColor
        textSize = 28f
    }
    /**
     * Reused on every draw and touch; indices 0 to 3 are NW, NE, SE and SW, which onTouch relies
     * on.
     */
    private val corners = Array(4) { ScreenPoint() }
    private val path = Path()
    /**
     * Index of the held corner, or -1 while none is held.
     */
    private var dragged = -1

    /** Screen points of the NW, NE, SE, SW corners. */
    private fun project(mapView: MapViewHolder, box: BoundingBox) {
        mapView.toScreen(box.north, box.west, corners[0], false)
        mapView.toScreen(box.north, box.east, corners[1], false)
        mapView.toScreen(box.south, box.east, corners[2], false)
        mapView.toScreen(box.south, box.west, corners[3], false)
    }

    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
        val box = bbox ?: return
        // The range is inclusive: with 5..12, the box shows at zoom 5 and 12 but not at 13.
        zoomRange?.let { if (mapView.zoomLevel !in it.minZoom..it.maxZoom) return }
        project(mapView, box)
        path.reset()
        path.moveTo(corners[0].x, corners[0].y)
        for (i in 1..3) path.lineTo(corners[i].x, corners[i].y)
        path.close()
        if (mode == Mode.MASK) {
            // The box plus a full-screen rectangle filled EVEN_ODD: points inside the box are
            // covered twice and stay clear, so only the map outside the box is dimmed.
            val mask = Path(path)
            mask.addRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), Path.Direction.CW)
            mask.fillType = Path.FillType.EVEN_ODD
            canvas.drawPath(mask, maskPaint)
        }
        canvas.drawPath(path, linePaint)
        if (handleSize > 0) {
            // Without an explicit radius, the handle's diameter equals handleSize.
            val r = if (radius > 0f) radius else handleSize / 2f
            corners.forEach { canvas.drawCircle(it.x, it.y, r, handlePaint) }
        }
        // Line i has its baseline textSize × (i + 1.2) below the NW corner; with 28 px text, that
        // is 33.6 px and 61.6 px for the first two lines.
        label?.lines()?.forEachIndexed { i, line ->
            canvas.drawText(line, corners[0].x + textPaint.textSize / 2, corners[0].y + textPaint.textSize * (i + 1.2f), textPaint)
        }
    }

    /** Drags a corner handle; `true` while a handle is held. */
    fun onTouch(e: MotionEvent, mapView: MapViewHolder): Boolean {
        val box = bbox ?: return false
        if (handleSize <= 0) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                project(mapView, box)
                // A handle is hit within handleSize px of its centre, twice the default drawn
                // radius; when corners overlap, the first in NW, NE, SE, SW order wins.
                dragged = corners.indexOfFirst { Math.hypot((it.x - e.x).toDouble(), (it.y - e.y).toDouble()) <= handleSize }
                return dragged >= 0
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragged < 0) return false
                val p = mapView.findGeoPoint(e.x, e.y, null)
                // Corners 0 and 1 lie on the north edge, and 0 and 3 on the west edge, so dragging
                // the SE corner (2) moves south and east.
                if (dragged <= 1) box.north = p.latitude else box.south = p.latitude
                if (dragged == 0 || dragged == 3) box.west = p.longitude else box.east = p.longitude
                mapView.invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val held = dragged >= 0
                dragged = -1
                return held
            }
        }
        // Other actions, such as a second finger, report whether a handle is still held.
        return dragged >= 0
    }

    companion object {
        private val DEFAULT_MASK_COLOR = Color.argb(0x66, 0, 0, 0)
        private val DEFAULT_LINE_COLOR = Color.rgb(0x33, 0x33, 0xCC)
    }
}
