package tasks

import android.content.ContentValues
import android.content.Context
import app.routes.CachedMapRepository
import com.miberen.mapapp.R

/**
 * Counts again what is stored of the given map blocks: for each, the tiles of its area and zoom
 * range whose files are on the device and their size, kept in its record (tile count, stored
 * tiles, size) so the list shows the real state after tiles were deleted or lost.
 */
class BlockActionTask(context: Context, private val blockIds: LongArray) : BackgroundTask(context) {

    override fun getTaskId(): String = javaClass.name

    override fun doWork(): String {
        val ctx = getContext()
        val repo = CachedMapRepository.getOrCreate(ctx)
        var stored = 0L
        var total = 0L
        for (id in blockIds) {
            if (wasCancelled()) break
            val block = repo.getBlockInfo(id) ?: continue
            val tiles = BlockTiles(ctx, block)
            val count = tiles.count()
            var present = 0L
            var bytes = 0L
            var visited = 0L
            tiles.forEach(::wasCancelled) { _, _, _, files ->
                val existing = files.filter { it.isFile }
                if (existing.isNotEmpty()) present++
                bytes += existing.sumOf { it.length() }
                visited++
                if (visited % 100 == 0L) publishProgress(visited, count, block.name ?: "")
            }
            if (wasCancelled()) break
            repo.updateBlock(id, ContentValues().apply {
                put("tileCount", count)
                put("loadedTiles", 0L)
                put("skippedTiles", present)
                put("sizeBytes", bytes)
            })
            stored += present
            total += count
        }
        return ctx.getString(R.string.downloads_tiles_stored, stored, total)
    }
}
