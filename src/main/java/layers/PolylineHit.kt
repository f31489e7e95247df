package layers

import kotlin.math.hypot

/**
 * The screen positions of a polyline as an overlay last drew it, so a tap can be tested against
 * the line without projecting it again.
 */
class PolylineHit {

    private var xy = FloatArray(32)
    private var size = 0

    fun clear() {
        size = 0
    }

    fun add(x: Float, y: Float) {
        if (size + 2 > xy.size) xy = xy.copyOf(xy.size * 2)
        xy[size++] = x
        xy[size++] = y
    }

    /** The screen distance from (x, y) to the line; infinite when nothing was drawn. */
    fun distanceTo(x: Float, y: Float): Float {
        if (size < 2) return Float.POSITIVE_INFINITY
        var best = hypot(x - xy[0], y - xy[1])
        var i = 2
        while (i + 1 < size) {
            best = minOf(best, segmentDistance(x, y, xy[i - 2], xy[i - 1], xy[i], xy[i + 1]))
            i += 2
        }
        return best
    }

    private fun segmentDistance(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
        val dx = bx - ax
        val dy = by - ay
        val len2 = dx * dx + dy * dy
        val t = if (len2 == 0f) 0f else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0f, 1f)
        return hypot(px - (ax + t * dx), py - (ay + t * dy))
    }
}
