/*
 * Loads map tiles in the background by wrapping each retrieval task in a TileFuture, submitting it
 * to a thread pool and recording it under the tile's id. That record lets requestTile and
 * enqueueTask skip a tile that is already queued. It also lets cancelAll cancel and drop every
 * queued task at once. The closed flag is set only while cancelAll runs, and during that window
 * new requests and callback deliveries are dropped. Loaded bitmaps go into the shared memory cache
 * through storeInMemory.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.Logger
import app.geo.TlsContexts
import java.io.File
import java.util.ConcurrentModificationException
import java.util.LinkedHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import javax.net.ssl.SSLContext

class TileCache(
    ctx: Context,
    private val memCache: MapCache,
    sdcardRoot: File,
    appCacheRoot: File,
    private val poolSize: Int
) : TileCacheBase(appCacheRoot, sdcardRoot) {

    private var executor: ThreadPoolExecutor?

    private val packageName: String

    // set while cancelAll() runs so that no new tasks are accepted meanwhile
    private var closed = false

    /**
     * Insertion-ordered map from tile id to its queued future, guarded by the instance monitor in
     * the synchronized methods.
     */
    private val pendingTasks = LinkedHashMap<String?, TileFuture>()

    override val pendingCount: Int
        get() = pendingTasks.size

    /**
     * Built on first access and then reused for all later reads.
     */
    val sslContext: SSLContext by lazy {
        TlsContexts.createSslContext()
    }

    init {
        this.executor = createExecutor()
        this.packageName = ctx.packageName
        // Turns off HTTP keep-alive for the whole process, not just for this cache.
        System.setProperty("http.keepAlive", "false")
    }

    private fun createExecutor(): ThreadPoolExecutor {
        // Each call builds a new pool. It runs at construction and again in cancelAll when a
        // recreate is requested.
        return ThreadPools.createThreadPoolExecutor(4, poolSize, 8L)
    }

    fun getPackageName(): String {
        return packageName
    }

    fun storeInMemory(tile: Tile, bmp: BitmapTile) {
        memCache.putItem(tile.tileId, bmp)
    }

    fun cancelTask(tile: Tile) {
        if (!closed) {
            synchronized(this) {
                pendingTasks.remove(tile.tileId)
            }
        }
    }

    @Synchronized
    override fun requestTile(tile: Tile, callback: LoadCallback) {
        if (closed) return
        // A tile that is already pending is not queued a second time.
        if (pendingTasks.containsKey(tile.tileId)) return
        try {
            // Tiles without a cache key get no task and no callback.
            if (tile.cacheKey != null) {
                val future = TileFuture(TileRetrieveTask(this, tile, callback))
                // The future is submitted before it is recorded, so a rejection skips the put and
                // leaves no entry for a task that never ran.
                executor?.submit(future)
                pendingTasks[tile.tileId] = future
            }
        } catch (e: RejectedExecutionException) {
            Logger.logException(e)
        }
    }

    @Synchronized
    fun enqueueTask(tile: Tile, retrieveRunnable: TileRetrieveRunnable) {
        if (closed) return
        if (pendingTasks.containsKey(tile.tileId)) return
        try {
            val future = TileFuture(retrieveRunnable)
            executor?.submit(future)
            pendingTasks[tile.tileId] = future
        } catch (e: RejectedExecutionException) {
            Logger.logException(e)
        }
    }

    override fun getPendingTasks(): Collection<TileFuture> {
        return pendingTasks.values
    }

    fun notifyCallback(callback: LoadCallback, reqId: Int, tile: Tile) {
        // Results that arrive while cancelAll runs are dropped instead of delivered.
        if (!closed) callback.onTileLoaded(reqId, tile)
    }

    @Synchronized
    override fun shutdown() {
        executor?.let {
            // Tries to stop running tasks by interrupting them. It then clears the executor
            // reference, so later shutdown or cancelAll calls return early.
            it.shutdownNow()
            it.purge()
            executor = null
        }
    }

    @Synchronized
    override fun cancelAll(recreateExecutor: Boolean) {
        val executor = executor ?: return
        try {
            closed = true
            try {
                pendingTasks.values.forEach { tfuture ->
                    tfuture.cancel(false)
                    // cancel(false) lets a task that is already running finish, while remove takes
                    // a still-queued task out of the pool's queue.
                    executor.remove(tfuture)
                }
            } catch (e: ConcurrentModificationException) {
                Logger.logException(e)
            }
            pendingTasks.clear()
            executor.purge()
            if (recreateExecutor) {
                // The old pool is shut down without interrupting running tasks and is replaced by
                // a fresh one.
                executor.shutdown()
                this.executor = createExecutor()
            }
        } finally {
            closed = false
        }
    }

    companion object
}
