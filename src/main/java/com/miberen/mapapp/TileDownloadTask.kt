/*
 * Walks every tile of a bounding box across a zoom range and either hands each missing tile to a
 * thread pool for download or counts its existing cache file as cached. When the layer has a
 * parent layer, the same tile is also handled for that layer, so all totals count twice. Worker
 * callbacks and the walking thread update shared counters under the task's lock, while a throttled
 * loop pushes progress to the service. When the preference allows, a pass that ends short of the
 * total resets the counters and walks the box again, up to three passes. The last pass shuts down
 * the pool, stores or updates the block's record in the repository and reports the outcome;
 * `tryStart` rebuilds such a task from a stored block.
 */
package com.miberen.mapapp

import task.BackgroundTask
import app.routes.CachedMapRepository
import app.geo.ActivityState
import app.geo.FileUtils
import app.geo.MeasureValue
import model.TileCounter
import app.geo.TrackingHelper
import app.geo.UnitConverter
import sensors.BoundingBox
import theme.CommonStrings

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.preference.PreferenceManager

import com.miberen.mapapp.lrt.LongRunningTaskService
import com.miberen.mapapp.lrt.TaskManager

import java.io.File
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.math.max

/**
 * Task to download a single tile-set.
 *
 */
class TileDownloadTask(
    activity: Activity,
    val baseMapLayer: TiledMapLayer,
    private val bbox: BoundingBox,
    val zoomMin: Int,
    val zoomMax: Int,
    private val scale: Float = 1f,
    blockId: Long = -1
) : BackgroundTask(activity), IconPickerHost.TileLoadListener, TrackingHelper.Callback {

    /**
     * -1 means the block has no repository record yet; the first finished run replaces it with the
     * id returned by `startTask`, so later finishes update that record.
     */
    var blockId: Long = blockId
        private set
    /**
     * Set from the tile counter at the start of `run` and doubled when a parent layer exists.
     */
    var totalTiles: Long = 0
        private set
    var loadedTiles: Long = 0
        private set
    var cachedTiles: Long = 0
        private set
    var downloadedTiles: Long = 0
        private set
    var downloadedBytes: Long = 0
        private set
    /**
     * Root under which each tile file is resolved as `File(cacheDir, tileKey)`.
     */
    private val cacheDir: File = AppStorageHelper.getStorageRoot(getContext())
    private val defaultMaxThreads = 6
    /**
     * 1 when the layer has a tile data source, otherwise 6; `minThreads` equals it, so the pool's
     * core size is its full size.
     */
    private val maxThreads: Int
    private val minThreads: Int

    /**
     * @return The estimated remaining time in milliseconds.
     */
    val estimatedRemainingTime: Long
        get() = if (loadedTiles > 0 && getStartTime() > 0) {
            // Average time per loaded tile times the tiles left, in integer math: 5000 ms for 10
            // tiles with 110 in total gives 500 × 100 = 50000 ms.
            val msSinceStart = System.currentTimeMillis() - getStartTime()
            msSinceStart / loadedTiles * (totalTiles - loadedTiles)
        } else -1

    /**
     * Time of the last progress push, so `onTile` reports at most once per 1000 ms.
     */
    private var lastUpdateTime = 0L

    private val distanceFormatter = MeasureValue()

    private var statusText: String? = null

    var bytesPerSecond = 0.0
        private set

    /**
     * Gets per-tile events (queued, downloaded, done) and each level's tile range; the calls come
     * from both the walking thread and worker threads.
     */
    var listener: DownloadProgressSink? = null

    private var executor: ThreadPoolExecutor

    /** The tiles of the current pass handed to [executor] and not yet done. */
    private val queued = ArrayList<Future<*>>()

    /**
     * Defaults to true; it sets both the number of passes and whether the first pass may loop.
     */
    private val restartOnFailurePref = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
        .getBoolean("cb_cachemap_restart_on_failures", true)

    private var restartOnFailure = false

    /**
     * With 0, the first `onFinished` already meets `retryCounter >= retryCount`, since the counter
     * is then 1.
     */
    private val retryCount = if (restartOnFailurePref) 3 else 0

    // Block size of the cache dir's file system, used to round up the sizes of stored tiles.
    private val blockSize = FileUtils.getBlockSize(cacheDir)

    /**
     * Initialized before `init`, which relies on it to choose the thread count; `handleTile`
     * relies on it to choose the per-tile task type.
     */
    private val tileSource = baseMapLayer.getTileDataSource(activity)

    private val notificationService: TrackingHelper

    /**
     * The current download progress.
     */
    var progress: Progress? = null

    /**
     * `maxThreads` and `minThreads` must be assigned before `createExecutor`, which reads them.
     */
    init {
        maxThreads = if (tileSource != null) {
            // single-threaded downloads when the layer has a tile data source
            1
        } else {
            defaultMaxThreads
        }
        minThreads = maxThreads
        executor = createExecutor()

        // By default the notification opens the cached maps list; `tryStart` replaces this intent
        // afterwards.
        val notifyIntent = Intent(getContext(), CachedMapsListFragmentActivity::class.java)
        this.setContentIntent(PendingIntent.getActivity(
                getContext(),
                0,
                notifyIntent,
                ActivityState.pendingIntentFlags(PendingIntent.FLAG_ONE_SHOT)
        ))
        // Passes this task as callback; it is stopped in the `finally` of `run`.
        notificationService = TrackingHelper(activity, this)
    }

    /**
     * Rounds the given size up to the next block boundary above it.
     *
     * @param filesize The size of the file in bytes.
     * @return The rounded size of the file in bytes.
     */
    private fun roundUpToStep(filesize: Long): Long {
        // Always adds one block, even on an exact multiple: with 4096-byte blocks, 5000 gives 2 ×
        // 4096 = 8192, 4096 also gives 8192 and 0 gives 4096.
        var blockCount = (filesize / blockSize).toInt()
        blockCount++
        return blockSize * blockCount
    }

    /**
     * Checks if this tile should be fetched.
     *
     * @param tilesMapLayer the tiled-map-layer of the tile
     * @param tx x-coord of the tile
     * @param ty y-coord of the tile
     * @param loadZoom the zoom-level
     * @return `true` if the tile should be fetched
     */
    private fun shouldFetchTile(tilesMapLayer: TiledMapLayer, tx: Long, ty: Long, loadZoom: Int): Boolean {
        // Only a `CachedTileLayer` limits tiles by its own bounds; every other layer fetches all
        // tiles of the box.
        return if (tilesMapLayer is CachedTileLayer) {
            tilesMapLayer.isTileInBounds(tx, ty, loadZoom)
        } else {
            true
        }
    }

    private fun createExecutor(): ThreadPoolExecutor {
        val keepAliveTime = 10L
        // Core and maximum sizes are equal and core threads are not allowed to time out, so the
        // 10-second keep-alive does not shrink the pool.
        val queue = BoundedTaskQueue(maxThreads)
        return ThreadPoolExecutor(minThreads, maxThreads, keepAliveTime, TimeUnit.SECONDS, queue)
    }

    /**
     * Called from worker threads; it shares the task's lock with the cached-tile count in
     * `handleTile`.
     */
    @Synchronized
    override fun onTileLoaded(tile: CachedTile) {
        downloadedTiles++
        listener?.onTileDownloaded(tile.tileX, tile.tileY, tile.zoom)
    }

    @Synchronized
    override fun onTileFailed(tile: CachedTile, storedSize: Int, statusCode: Int) {
        // Counts the tile as loaded with its stored size rounded to blocks; the listener gets the
        // file path only if the file exists, otherwise null.
        loadedTiles++
        downloadedBytes += roundUpToStep(storedSize.toLong())

        val tileFile = tile.resolveFile(cacheDir)
        val filename =
            if (tileFile != null && tileFile.exists()) tileFile.absolutePath else null

        listener?.onTileDone(tile.tileX, tile.tileY, tile.zoom, filename)
    }

    /**
     * Clears the status and the cancel flag, so a new run does not inherit them.
     */
    override fun onStart() {
        statusText = null
        setCancelled(false)
    }

    override fun onStop() {
    }

    /**
     * Setting a status here keeps the finish step from replacing it with the canceled text.
     */
    override fun onCancel() {
        statusText = getContext().getString(R.string.tle_status_stopped)
        setCancelled(true)
    }

    override fun getTitle(ctx: Context): String {
        return ctx.getString(R.string.dt_title_prefix) + " " + baseMapLayer.getLabel(ctx)
    }

    /**
     * Counts the tiles, runs passes until `onFinished` clears `retry`, and always stops the
     * notification and the running state in `finally`.
     */
    override fun run() {
        var retry: Boolean
        try {
            setRunning(true)

            val tc = TileCounter(TileCounter.CountMode.RADIAL, baseMapLayer.projection?.copy())

            totalTiles = tc.countTiles(bbox, zoomMin, zoomMax, baseMapLayer.tileSize)

            val tilesMapLayer = baseMapLayer
            val overlayLayer = tilesMapLayer.parentLayer
            // Each tile is handled once for the layer and once for its parent, so the total must
            // count both.
            if (overlayLayer != null) totalTiles *= 2

            val service = getService()
            service.setProgressMax(this, totalTiles)

            val startTime = System.currentTimeMillis()

            var retryCounter = 0
            // Only the pref decides whether the loop may repeat before the first pass has
            // finished.
            retry = restartOnFailurePref

            // Every pass walks all tiles again; tiles whose files now exist are counted as cached,
            // not fetched again.
            do {
                tc.forEachTile(bbox, zoomMin, zoomMax, object : TileCounter.Listener {
                    override fun onFinished() {
                        // the tiles queued in this pass are counted before the pass is judged
                        queued.forEach { runCatching { it.get() } }
                        // Cleared so the next pass waits only on its own futures.
                        queued.clear()
                        // With retries on (3): passes 1 and 2 retry when short, and pass 3 stops
                        // whether or not all tiles are done, ending as partly finished.
                        retryCounter++
                        val finished = totalTiles <= loadedTiles + cachedTiles
                        if (finished || retryCounter >= retryCount) {
                            // shutting down the executor as no other tiles are waiting and can be loaded
                            retry = false
                            // Stops new submissions, then waits up to five minutes for running
                            // downloads before the record is written.
                            executor.shutdown()
                            executor.awaitTermination(5L, TimeUnit.MINUTES)
                            setRunning(false)

                            val fmtDefaults = CoordFormatFactory.createFromDefaultPrefs(getContext())
                            // The record is named after the box's center, formatted with the
                            // default coordinate prefs.
                            val trackName = fmtDefaults.format(bbox.getCenter())

                            // Keeps a status set by `onCancel`; otherwise a cancel shows the
                            // canceled text and a normal end stores null.
                            if (statusText == null) {
                                statusText = if (wasCancelled()) {
                                    getContext().getString(R.string.tle_status_canceled)
                                } else null
                            }

                            val repo = CachedMapRepository.getInstance(getContext())
                            if (blockId == -1L) {
                                blockId = repo.startTask(
                                    getContext(),
                                    trackName,
                                    statusText,
                                    baseMapLayer,
                                    bbox,
                                    zoomMin,
                                    zoomMax,
                                    scale,
                                    totalTiles,
                                    loadedTiles,
                                    cachedTiles,
                                    downloadedTiles,
                                    downloadedBytes
                                )
                            } else {
                                // A known block keeps its area and scale; only status, zoom range
                                // and counters are written.
                                repo.updateTask(
                                    getContext(),
                                    blockId,
                                    statusText,
                                    baseMapLayer,
                                    zoomMin,
                                    zoomMax,
                                    totalTiles,
                                    loadedTiles,
                                    cachedTiles,
                                    downloadedTiles,
                                    downloadedBytes
                                )
                            }

                            // Cancel wins over the tile counts; otherwise a full count gives
                            // finished and a short count gives partly finished.
                            val msgId = if (wasCancelled()) {
                                R.string.tle_status_canceled
                            } else {
                                if (finished) R.string.tle_status_finished
                                else R.string.tle_status_finished_partly
                            }
                            service.onTaskFinished(this@TileDownloadTask, msgId, finished)
                        } else {
                            // The next pass counts every tile again, cached ones included, so the
                            // counters start from zero to avoid counting twice.
                            retry = true
                            loadedTiles = 0
                            cachedTiles = 0
                            downloadedTiles = 0
                            downloadedBytes = 0
                            service.updateProgress(this@TileDownloadTask, loadedTiles + cachedTiles,
                                    getContext().getString(CommonStrings.frmt_tle_retry))
                        }
                    }

                    override fun isCancelled(): Boolean {
                        return wasCancelled()
                    }

                    override fun onTile(tileX: Long, tileY: Long, zoom: Int) {
                        val tilesMapLayer = baseMapLayer
                        handleTile(tilesMapLayer, tileX, tileY, zoom)

                        val overlayLayer = tilesMapLayer.parentLayer
                        if (overlayLayer != null) {
                            handleTile(overlayLayer, tileX, tileY, zoom)
                        }

                        val now = System.currentTimeMillis()
                        // Throttles the status text, rate and service updates to once per second.
                        if (now - this@TileDownloadTask.lastUpdateTime >= 1000L) {
                            val dt = System.currentTimeMillis() - startTime

                            val statusTxt: CharSequence
                            // After more than 100 loaded tiles and over a minute, the elapsed time
                            // is shown instead of the tile counts.
                            statusTxt = if (loadedTiles > 100 && dt > 60 * 1000L) {
                                val duration = UnitConverter.formatDuration(dt, distanceFormatter)
                                duration.formatWithValue(getContext())
                            } else {
                                val html = getContext().getString(R.string.tle_status_running, loadedTiles,
                                    cachedTiles, downloadedTiles)
                                StringHelper.fromHtml(html)
                            }

                            val doneTiles = loadedTiles + cachedTiles
                            // Bytes over elapsed seconds, with a floor of one second: 2,000,000
                            // bytes after 4 s give 500000, and 30000 bytes after 0.5 s give 30000.
                            bytesPerSecond = downloadedBytes / max(1.0, (System.currentTimeMillis() - startTime) / 1000.0)
                            this@TileDownloadTask.getService().updateProgress(this@TileDownloadTask, doneTiles, statusTxt)
                            this@TileDownloadTask.lastUpdateTime = now
                        }
                    }

                    private fun handleTile(tilesMapLayer: TiledMapLayer, tileX: Long, tileY: Long, zoom: Int) {
                        val tileKey = tilesMapLayer.getTileKey(tileX, tileY, zoom)
                        // A layer that gives no key for this tile skips it without counting it.
                        if (tileKey == null) return
                        val tileFile = File(cacheDir, tileKey)

                        if (shouldFetchTile(tilesMapLayer, tileX, tileY, zoom) && (!tileFile.exists() || restartOnFailure)) {
                            val cachedTile = CachedTile(tilesMapLayer, tileX, tileY, zoom)

                            // A layer with a tile data source loads through it; otherwise the
                            // default per-tile task is used.
                            val task: IconPickerHost = if (tileSource != null) {
                                DataSourceTileTask(cachedTile, cacheDir, tileSource, this@TileDownloadTask)
                            } else IconPickerHost(
                                cachedTile, cacheDir, this@TileDownloadTask
                            )
                            // Drops finished futures so the list holds only pending work for
                            // `onFinished` to wait on.
                            queued.removeAll { it.isDone }
                            queued += executor.submit(task)

                            listener?.onTileQueued(tileX, tileY, zoom)
                        } else {
                            // The length is read outside the lock, and only the counter updates
                            // are synchronized with the worker callbacks.
                            val tileFileLength = tileFile.length()
                            synchronized(this@TileDownloadTask) {
                                cachedTiles++
                                downloadedBytes += roundUpToStep(tileFileLength)
                            }

                            listener?.onTileDone(tileX, tileY, zoom, tileFile.absolutePath)
                        }
                    }

                    override fun onLevelStart(level: Int, xStart: Long, yStart: Long, xEnd: Long, yEnd: Long) {
                        // Replaced at the start of each zoom level, so it holds only the current
                        // level's tile range.
                        progress = Progress(level, xStart, yStart, xEnd, yEnd)
                        listener?.onLevelBounds(level, xStart, xEnd, yStart, yEnd)
                    }
                })
            } while (retry)

        } finally {
            // Runs on normal end, cancel or exception, so the notification never outlives the
            // task.
            notificationService.stop()
            setRunning(false)
        }
    }

    /**
     * Tile range, inclusive or not as the tile counter reports it, of the zoom level being walked.
     */
    class Progress(val zoom: Int, val tStartX: Long, val tStartY: Long, val tEndX: Long, val tEndY: Long)

    companion object {
        const val MAX_THREADS = 8
        val TAG: String = TileDownloadTask::class.java.name
    }
}

/**
 * Starts the download of stored map block [blockId] again, over its area and zoom range from its
 * layer, counting into the block's record; the download's notification reopens its progress screen
 * (pending intent [requestCode]). False when the block, its area or its layer is gone, or another
 * task is running.
 */
fun TrackingHelper.Companion.tryStart(activity: Activity, blockId: Long, requestCode: Int): Boolean {
    val repo = CachedMapRepository.getOrCreate(activity)
    val info = repo.getBlockInfo(blockId) ?: return false
    val bbox = info.bounds ?: return false
    val layer = repo.getTileInfo(activity, info) ?: return false
    // Passing the stored id makes the finish step update this block's record instead of creating a
    // new one.
    val task = TileDownloadTask(activity, layer, bbox, info.minZoom, info.maxZoom, info.scale, blockId)
    val progress = Intent(activity, BulkDownloadProgressFragmentActivity::class.java).putExtra("toRestart_blDlInfoId", blockId)
    // Replaces the content intent set in `init`; `FLAG_UPDATE_CURRENT` refreshes the extra on an
    // existing pending intent with the same request code.
    task.setContentIntent(PendingIntent.getActivity(activity, requestCode, progress,
        ActivityState.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)))
    // The result of `enqueue` is returned as is.
    return TaskManager.enqueue(task)
}
