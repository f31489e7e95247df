package tasks

import android.content.Context
import app.routes.CachedMapRepository
import com.miberen.mapapp.AppStorageHelper
import com.miberen.mapapp.TileMath
import com.miberen.mapapp.TiledMapLayer
import model.TileCounter
import java.io.File

/**
 * The tiles of a stored map block on the device: every tile of its area on each level of its zoom
 * range, with the files that hold it. With the block's layer known these are the files a download
 * of the layer (and of its parent layer) writes under the storage root; without it, the files named
 * after the tile in the block's cache folder (`zoom/x/y.*`).
 */
internal class BlockTiles(ctx: Context, val block: CachedMapRepository.BlockDownloadInfo) {

    private val layer: TiledMapLayer? = CachedMapRepository.getOrCreate(ctx).getTileInfo(ctx, block)
    private val root: File = AppStorageHelper.getStorageRoot(ctx)
    private val cacheDir: File? = block.tcCachePath?.let { File(it) }
    private val tileSize = layer?.tileSize ?: 256
    private val tileMath = TileMath()

    /** The number of tiles of the block, 0 when its area is unknown. */
    fun count(): Long {
        val bbox = block.bounds ?: return 0L
        return TileCounter(TileCounter.CountMode.RADIAL, null).countTiles(bbox, block.minZoom, block.maxZoom, tileSize)
    }

    /** Calls [action] with each tile and its files until [cancelled] says true. */
    fun forEach(cancelled: () -> Boolean, action: (x: Long, y: Long, zoom: Int, files: List<File>) -> Unit) {
        val bbox = block.bounds ?: return
        val counter = TileCounter(TileCounter.CountMode.RADIAL, null)
        counter.countTiles(bbox, block.minZoom, block.maxZoom, tileSize)
        counter.forEachTile(bbox, block.minZoom, block.maxZoom, object : TileCounter.Listener {
            override fun onLevelStart(level: Int, xStart: Long, yStart: Long, xEnd: Long, yEnd: Long) {}

            override fun onTile(tileX: Long, tileY: Long, zoom: Int) = action(tileX, tileY, zoom, files(tileX, tileY, zoom))

            override fun isCancelled(): Boolean = cancelled()

            override fun onFinished() {}
        })
    }

    private fun files(x: Long, y: Long, zoom: Int): List<File> {
        val l = layer
        if (l != null) {
            return listOfNotNull(l, l.parentLayer).mapNotNull { it.getTileKey(x, y, zoom) }.map { File(root, it) }
        }
        val dir = cacheDir ?: return emptyList()
        return File(dir, "$zoom/$x").listFiles { f -> f.name == "$y" || f.name.startsWith("$y.") }?.toList() ?: emptyList()
    }

    /** Whether the tile [x], [y] at [zoom] is one of [other]'s tiles (its zoom range and area). */
    fun isTileOf(other: CachedMapRepository.BlockDownloadInfo, x: Long, y: Long, zoom: Int): Boolean {
        val b = other.bounds ?: return false
        if (zoom < other.minZoom || zoom > other.maxZoom) return false
        return x in tileMath.lonToTileX(b.west, zoom, tileSize)..tileMath.lonToTileX(b.east, zoom, tileSize) &&
            y in tileMath.latToTileY(b.north, zoom, tileSize)..tileMath.latToTileY(b.south, zoom, tileSize)
    }
}
