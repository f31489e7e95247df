package geometry

import sensors.ScreenPoint
import kotlin.math.hypot

/**
 * Picks the side of a point a label goes to so it stays off the lines to the neighbouring points:
 * 2 above, 4 right, 16 left, 8 below.
 */
class TouchHelper {

    /**
     * The side whose direction is furthest from the legs to [prev] and [next] (either may be
     * null); below when there are no legs or on a tie.
     */
    fun label(point: ScreenPoint, prev: ScreenPoint?, next: ScreenPoint?): Int {
        var best = BELOW
        var bestScore = Double.MAX_VALUE
        for ((side, dx, dy) in SIDES) {
            var score = -1.0
            for (other in arrayOf(prev, next)) {
                if (other == null) continue
                val vx = (other.x - point.x).toDouble()
                val vy = (other.y - point.y).toDouble()
                val len = hypot(vx, vy)
                if (len == 0.0) continue
                // Cosine between the side's direction and the leg: 1 means the label would lie on it.
                score = maxOf(score, (vx * dx + vy * dy) / len)
            }
            if (score < bestScore) {
                bestScore = score
                best = side
            }
        }
        return best
    }

    companion object {
        private const val ABOVE = 2
        private const val RIGHT = 4
        private const val BELOW = 8
        private const val LEFT = 16

        /** Screen y grows downwards. */
        private val SIDES = listOf(Triple(BELOW, 0.0, 1.0), Triple(ABOVE, 0.0, -1.0), Triple(RIGHT, 1.0, 0.0), Triple(LEFT, -1.0, 0.0))
    }
}
