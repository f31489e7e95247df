package tasks

import android.content.Context
import app.routes.CachedMapRepository
import com.miberen.mapapp.R
import theme.CommonStrings

/**
 * Deletes a stored map block with its tiles: the tile files of its area and zoom range, then its
 * record. Tiles that also belong to one of the blocks in [intersectingIds] (maps sharing the cache,
 * as [CachedMapRepository.getIntersecting] finds them) are kept, so those maps stay whole. When
 * cancelled, the record stays.
 */
class TrackPointBuilder(
    context: Context,
    private val block: CachedMapRepository.BlockDownloadInfo,
    private val intersectingIds: LongArray?
) : BackgroundTask(context) {

    override fun getTaskId(): String = TASK_ID

    override fun getTitle(ctx: Context): String = ctx.getString(CommonStrings.delete) + " " + (block.name ?: "")

    override fun doWork(): String {
        val ctx = getContext()
        val repo = CachedMapRepository.getOrCreate(ctx)
        val kept = intersectingIds?.toList()?.mapNotNull { repo.getBlockInfo(it) } ?: emptyList()
        val tiles = BlockTiles(ctx, block)
        val total = tiles.count()
        var visited = 0L
        var deleted = 0L
        tiles.forEach(::wasCancelled) { x, y, zoom, files ->
            if (kept.none { tiles.isTileOf(it, x, y, zoom) }) {
                deleted += files.count { it.delete() }
            }
            visited++
            if (visited % 100 == 0L) publishProgress(visited, total, block.name ?: "")
        }
        if (!wasCancelled()) repo.deleteBlock(block.getId())
        return ctx.getString(R.string.screens_files_deleted, deleted)
    }

    companion object {
        /** The id the cached-maps list shows progress for. */
        const val TASK_ID = "com.miberen.mapapp.lrt.DeleteBulkdownloadTask"
    }
}
