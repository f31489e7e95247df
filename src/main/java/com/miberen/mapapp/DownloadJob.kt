/*
 * Runs as a background task. The layer is looked up and the track or route points are loaded, then
 * GridLineTracer first counts the tiles along the line for the zoom range and then visits them.
 * For each tile that has no cache file yet, an IconPickerHost download runs on the same thread,
 * with this job as its listener, so the stored and failed counters change before the next tile.
 * Progress is reported per tile, and onFinished turns the counters and the cancel flag into the
 * final status.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import app.routes.CacheDownloader
import app.routes.RouteStore
import app.routes.TrackDatabase
import model.TileVisitor
import sensors.GeoPoint3
import task.BackgroundTask
import java.io.File

/**
 * Downloads into the tile cache the tiles of the layer [layerId] that a track ([type] 0) or a
 * route ([type] 1) passes through, on every zoom level from [minZoom] to [maxZoom]. Tiles already
 * cached are kept.
 */
class DownloadJob(
    activity: Activity,
    private val type: Int,
    private val layerId: Long,
    private val minZoom: Int,
    private val maxZoom: Int,
    private val scale: Float,
    private val trackOrRouteId: Long
) : BackgroundTask(activity), IconPickerHost.TileLoadListener {

    /**
     * Written only by run and by the listener callbacks, all on the task's thread.
     */
    var totalTiles = 0L
        private set
    var doneTiles = 0L
        private set
    var storedTiles = 0L
        private set
    var failedTiles = 0L
        private set

    override fun getTitle(ctx: Context): String {
        val label = CacheDownloader.getInstance(ctx).getTiledLayer(ctx, layerId)?.getLabel(ctx) ?: ""
        return ctx.getString(R.string.dt_title_prefix) + " " + label
    }

    override fun onTileLoaded(tile: CachedTile) {
        storedTiles++
    }

    override fun onTileFailed(tile: CachedTile, storedSize: Int, statusCode: Int) {
        // told for every fetched tile; nothing stored means it failed
        if (storedSize == 0) failedTiles++
    }

    /**
     * A cancel takes effect at the next tile: onTile then returns at once, and the walk ends with
     * the "canceled" status.
     */
    override fun onCancel() {
        setCancelled(true)
    }

    override fun run() {
        setRunning(true)
        try {
            val ctx = getContext()
            val service = getService()
            val layer = CacheDownloader.getInstance(ctx).getTiledLayer(ctx, layerId)
            val points = listTiles(ctx, type, trackOrRouteId)
            // Fewer than two points cannot form a line; a missing layer is reported the same way,
            // as a partial finish with no success.
            if (layer == null || points.size < 2) {
                service.onTaskFinished(this, R.string.tle_status_finished_partly, false)
                return
            }
            val tracer = GridLineTracer(points, layer.tileSize, scale)
            // Counted before the walk so the progress maximum is known up front; for example, 37
            // of 120 tiles shows "37 / 120".
            totalTiles = tracer.count(minZoom, maxZoom)
            service.setProgressMax(this, totalTiles)
            val cacheDir = AppStorageHelper.getStorageRoot(ctx)

            tracer.walk(minZoom, maxZoom, object : TileVisitor.TileCallback {
                override fun onTile(x: Long, y: Long, zoom: Int) {
                    if (wasCancelled()) return
                    val key = layer.getTileKey(x, y, zoom)
                    // A tile the layer can't key, or one whose file already exists, is not
                    // downloaded but still counts as done.
                    if (key != null && !File(cacheDir, key).exists()) {
                        IconPickerHost(CachedTile(layer, x, y, zoom), cacheDir, this@DownloadJob).run()
                    }
                    doneTiles++
                    service.updateProgress(this@DownloadJob, doneTiles, "$doneTiles / $totalTiles")
                }

                override fun onFinished() {
                    val msg = when {
                        wasCancelled() -> R.string.tle_status_canceled
                        failedTiles == 0L -> R.string.tle_status_finished
                        else -> R.string.tle_status_finished_partly
                    }
                    // Success needs no cancel and no failure; for example, 3 failed tiles out of
                    // 120 give "finished partly" and false.
                    service.onTaskFinished(this@DownloadJob, msg, !wasCancelled() && failedTiles == 0L)
                }
            })
        } finally {
            // Clears the running flag on early return and on exceptions too.
            setRunning(false)
        }
    }

    companion object {
        /** The line whose tiles are loaded: the points of the track ([type] 0) or route ([type] 1), in order. */
        fun listTiles(ctx: Context, type: Int, trackOrRouteId: Long): ArrayList<GeoPoint3> {
            // For a route, its contour is used when it has more than one point, else its plain
            // points; a null list becomes empty, which run rejects as too short.
            val points: List<GeoPoint3>? = if (type == 1) {
                val routes = RouteStore.getInstance(ctx)
                routes.getContour(trackOrRouteId)?.takeIf { it.size > 1 } ?: routes.getPoints(trackOrRouteId)
            } else {
                TrackDatabase.getInstance(ctx).getTrackPoints(trackOrRouteId)
            }
            return ArrayList(points ?: emptyList())
        }
    }
}
