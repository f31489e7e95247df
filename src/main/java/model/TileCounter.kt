package model

import com.miberen.mapapp.TileMath
import geo.Projection
import sensors.BoundingBox
import kotlin.math.max

/**
 * Counts and visits the tiles that cover a bounding box on each zoom level of a range, on the Web
 * Mercator tile grid of [TileMath] (the layer's [projection] names it). In [CountMode.RADIAL] the
 * tiles of a level are visited ring by ring from the box's centre outwards, so the middle of the
 * area comes first.
 */
class TileCounter(private val mode: CountMode, val projection: Projection?) {

    enum class CountMode { RADIAL }

    interface Listener {
        /** The tile range of [level], before its tiles. */
        fun onLevelStart(level: Int, xStart: Long, yStart: Long, xEnd: Long, yEnd: Long)

        fun onTile(tileX: Long, tileY: Long, zoom: Int)

        /** Checked before each level and tile; true ends the walk. */
        fun isCancelled(): Boolean

        /** After the last tile, also when cancelled. */
        fun onFinished()
    }

    private val tileMath = TileMath()

    /** Pixel size of a tile; set by [countTiles], used by [forEachTile]. */
    private var tileSize = 256

    /** Number of tiles of [bbox] over all levels from [zoomMin] to [zoomMax]. */
    fun countTiles(bbox: BoundingBox, zoomMin: Int, zoomMax: Int, tileSize: Int): Long {
        this.tileSize = tileSize
        var count = 0L
        for (zoom in zoomMin..zoomMax) {
            val r = tileRange(bbox, zoom)
            count += (r[2] - r[0] + 1) * (r[3] - r[1] + 1)
        }
        return count
    }

    fun forEachTile(bbox: BoundingBox, zoomMin: Int, zoomMax: Int, listener: Listener) {
        for (zoom in zoomMin..zoomMax) {
            if (listener.isCancelled()) break
            val r = tileRange(bbox, zoom)
            listener.onLevelStart(zoom, r[0], r[1], r[2], r[3])
            when (mode) {
                CountMode.RADIAL -> if (!visitRadial(r[0], r[1], r[2], r[3], zoom, listener)) break
            }
        }
        listener.onFinished()
    }

    /** xStart, yStart, xEnd, yEnd (inclusive) of the tiles covering [bbox] at [zoom]. */
    private fun tileRange(bbox: BoundingBox, zoom: Int): LongArray = longArrayOf(
        tileMath.lonToTileX(bbox.west, zoom, tileSize),
        tileMath.latToTileY(bbox.north, zoom, tileSize),
        tileMath.lonToTileX(bbox.east, zoom, tileSize),
        tileMath.latToTileY(bbox.south, zoom, tileSize)
    )

    /** Visits the square rings around the centre tile, clipped to the range; false when cancelled. */
    private fun visitRadial(x0: Long, y0: Long, x1: Long, y1: Long, zoom: Int, listener: Listener): Boolean {
        val cx = (x0 + x1) / 2
        val cy = (y0 + y1) / 2
        val maxRing = max(max(cx - x0, x1 - cx), max(cy - y0, y1 - cy))
        for (ring in 0..maxRing) {
            val top = cy - ring
            val bottom = cy + ring
            val left = cx - ring
            val right = cx + ring
            for (x in max(left, x0)..minOf(right, x1)) {
                if (top >= y0 && !visit(x, top, zoom, listener)) return false
                if (ring > 0 && bottom <= y1 && !visit(x, bottom, zoom, listener)) return false
            }
            if (ring == 0L) continue
            for (y in max(top + 1, y0)..minOf(bottom - 1, y1)) {
                if (left >= x0 && !visit(left, y, zoom, listener)) return false
                if (right <= x1 && !visit(right, y, zoom, listener)) return false
            }
        }
        return true
    }

    private fun visit(x: Long, y: Long, zoom: Int, listener: Listener): Boolean {
        if (listener.isCancelled()) return false
        listener.onTile(x, y, zoom)
        return true
    }
}
