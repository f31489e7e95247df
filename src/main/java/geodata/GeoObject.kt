/*
 * Holds one vector feature and draws it on a map canvas. draw projects every point of each part to
 * screen coordinates, stores them in screen and marks the object drawn. It then paints a circle,
 * with an optional label, for points, or a path for lines and areas. hitTest works only on those
 * stored coordinates, so it reflects the last draw call: an object skipped or hidden in that call
 * never hits. bounds and position are fixed at construction.
 */
package geodata

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import com.miberen.mapapp.MapViewHolder
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.ScreenPoint
import kotlin.math.hypot

/**
 * One feature of a vector file: a placemark or point, a line (route, or track of several parts)
 * or an area (outer ring and holes), with the tags (properties) of its feature. It keeps the
 * screen positions of its last drawing for [hitTest].
 */
class GeoObject(
    val id: Long,
    val kind: Kind,
    /** One list per part (line) or ring (area); a single one-point list for points. */
    val parts: List<List<GeoPoint>>,
    val tags: Map<String, String>?,
    val style: GeoObjectStyle
) {
    enum class Kind { PLACEMARK, POINT, ROUTE, TRACK, POLYGON }

    /** The explicit label of the feature (its "value" property). */
    val value: String? = tags?.get("value")

    val description: String? = tags?.get("description") ?: tags?.get("desc")

    /**
     * Only a "visible" tag equal to false, in any letter case, hides the object; a missing tag or
     * any other value leaves it shown.
     */
    var isVisible: Boolean = tags?.get("visible")?.equals("false", true) != true

    var isSelectable: Boolean = true

    var isSelected: Boolean = false

    /**
     * The first point sets a zero-size box and each later point extends it; with no points the box
     * stays as BoundingBox() made it.
     */
    private val bounds = BoundingBox().also { box ->
        var first = true
        for (part in parts) for (p in part) {
            if (first) box.set(p.latitude, p.longitude, p.latitude, p.longitude) else box.extend(p)
            first = false
        }
    }

    /** Where a hit on the object is reported: the point, the middle point of a line, the centre of an area. */
    val position: GeoPoint = when (kind) {
        Kind.PLACEMARK, Kind.POINT -> parts.first().first()
        // Takes the middle point of the first part only: 5 points give index 2, and 4 points also
        // give index 2. Needs a nonempty first part, which GeoObjectSet ensures.
        Kind.ROUTE, Kind.TRACK -> parts.first().let { it[it.size / 2] }
        Kind.POLYGON -> bounds.getCenter()
    }

    /**
     * One array per part, with x and y interleaved in point order, so point j of part i sits at
     * [i][2j] and [i][2j+1].
     */
    private var screen: Array<FloatArray> = emptyArray()
    private var drawn = false
    private val tmp = ScreenPoint()

    /** Draws the object if it is visible and its box meets [visible]; [path] is scratch. */
    fun draw(canvas: Canvas, mapView: MapViewHolder, visible: BoundingBox, path: Path) {
        // Cleared first so that an object skipped by this draw stops answering hitTest with stale
        // positions.
        drawn = false
        if (!isVisible || !bounds.intersects(visible)) return
        screen = Array(parts.size) { i ->
            val part = parts[i]
            FloatArray(part.size * 2).also { xy ->
                for ((j, p) in part.withIndex()) {
                    mapView.toScreen(p.latitude, p.longitude, tmp, false)
                    xy[j * 2] = tmp.x
                    xy[j * 2 + 1] = tmp.y
                }
            }
        }
        drawn = true
        // Falls back to 1 when the holder is not a View, so the dp sizes are then used as pixels.
        val density = (mapView as? android.view.View)?.resources?.displayMetrics?.density ?: 1f
        val stroke = strokePaint.apply {
            color = if (isSelected) SELECTED_COLOR else this@GeoObject.style.strokeColor
            strokeWidth = this@GeoObject.style.strokeWidth * density * (if (isSelected) 2f else 1f)
        }
        when (kind) {
            Kind.PLACEMARK, Kind.POINT -> {
                val xy = screen[0]
                // For example, radius 6 dp at density 2 gives 12 px, or 18 px when selected.
                val r = style.radius * density * (if (isSelected) 1.5f else 1f)
                // Forces full alpha, so a point's fill ignores fill-opacity, unlike a polygon's
                // fill.
                fillPaint.color = style.fillColor or OPAQUE
                canvas.drawCircle(xy[0], xy[1], r, fillPaint)
                stroke.strokeWidth = density * 1.5f
                stroke.color = if (isSelected) SELECTED_COLOR else RING_COLOR
                canvas.drawCircle(xy[0], xy[1], r, stroke)
                if (kind == Kind.PLACEMARK) {
                    val name = value ?: tags?.get("name")
                    if (name != null) {
                        textPaint.textSize = 12f * density
                        // The label starts half a radius beyond the circle's edge; a third of the
                        // text size down sets the text roughly level with the centre.
                        canvas.drawText(name, xy[0] + r * 1.5f, xy[1] + textPaint.textSize / 3f, textPaint)
                    }
                }
            }
            Kind.ROUTE, Kind.TRACK, Kind.POLYGON -> {
                path.rewind()
                for (xy in screen) {
                    // Parts with fewer than two points make no segment and are left out of the
                    // path.
                    if (xy.size < 4) continue
                    path.moveTo(xy[0], xy[1])
                    var j = 2
                    while (j < xy.size) {
                        path.lineTo(xy[j], xy[j + 1])
                        j += 2
                    }
                    if (kind == Kind.POLYGON) path.close()
                }
                if (kind == Kind.POLYGON) {
                    // Even-odd filling makes inner rings holes whatever their winding.
                    path.fillType = Path.FillType.EVEN_ODD
                    fillPaint.color = style.fillColor
                    canvas.drawPath(path, fillPaint)
                }
                canvas.drawPath(path, stroke)
            }
        }
    }

    /** Whether screen point x/y touches the object as it was last drawn. */
    fun hitTest(x: Float, y: Float): Boolean {
        if (!drawn) return false
        return when (kind) {
            // Uses the stored radius times 3 plus SLOP, unscaled: radius 6 gives 42 px around the
            // centre.
            Kind.PLACEMARK, Kind.POINT -> hypot(screen[0][0] - x, screen[0][1] - y) <= style.radius * 3f + SLOP
            Kind.ROUTE, Kind.TRACK -> screen.any { xy -> nearLine(xy, x, y) }
            Kind.POLYGON -> {
                // Even-odd over all rings, so a point in a hole is outside.
                var inside = false
                // A ring with an odd crossing count contains the point; a point inside the outer
                // ring and inside a hole toggles twice and ends up outside.
                for (xy in screen) if (crossings(xy, x, y) % 2 == 1) inside = !inside
                // Points within SLOP of an edge also count, so the outline stays touchable.
                inside || screen.any { xy -> nearLine(xy, x, y) }
            }
        }
    }

    private fun nearLine(xy: FloatArray, x: Float, y: Float): Boolean {
        var j = 2
        while (j < xy.size) {
            if (segmentDistance(xy[j - 2], xy[j - 1], xy[j], xy[j + 1], x, y) <= SLOP) return true
            j += 2
        }
        return false
    }

    /**
     * t projects p onto the segment, clamped to its ends. For example, segment (0,0)-(10,0) and p
     * (15,3) give t = 1 and a distance of about 5.83. A zero-length segment measures to its point.
     */
    private fun segmentDistance(x1: Float, y1: Float, x2: Float, y2: Float, px: Float, py: Float): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        val len2 = dx * dx + dy * dy
        val t = if (len2 == 0f) 0f else (((px - x1) * dx + (py - y1) * dy) / len2).coerceIn(0f, 1f)
        return hypot(x1 + t * dx - px, y1 + t * dy - py)
    }

    /**
     * Counts the ring edges crossed by a ray from x,y to the right. k is the previous vertex and
     * wraps to the last, so the ring closes without a repeated first point. The strict test skips
     * horizontal edges, keeping yk - yi non-zero.
     */
    private fun crossings(xy: FloatArray, x: Float, y: Float): Int {
        val n = xy.size / 2
        var count = 0
        for (i in 0 until n) {
            val k = (i + n - 1) % n
            val yi = xy[i * 2 + 1]
            val yk = xy[k * 2 + 1]
            if ((yi > y) != (yk > y)) {
                val xCross = xy[i * 2] + (y - yi) * (xy[k * 2] - xy[i * 2]) / (yk - yi)
                if (x < xCross) count++
            }
        }
        return count
    }

    companion object {
        private const val SLOP = 24f
        private const val OPAQUE = -0x1000000
        private val SELECTED_COLOR = android.graphics.Color.parseColor("#ffe53935")
        private const val RING_COLOR = android.graphics.Color.WHITE
        /**
         * These paints are shared by all objects, so draw sets colour and width before each use.
         */
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.BLACK }
    }
}
