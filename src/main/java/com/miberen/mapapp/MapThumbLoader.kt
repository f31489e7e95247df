package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import app.geo.Logger
import app.geo.PhotoHelper
import sensors.GeoPoint
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Small pictures of map layers for list rows. [getThumbnail] answers at once from memory or from
 * the picture kept in the thumbs folder (files named "thumb_map_…"); otherwise it returns null and
 * draws the picture from the stored tiles ([LayerIconRenderer]) on a worker thread, keeps it, and
 * then calls [onLoaded] with the outcome and the list position on the main thread.
 */
class MapThumbLoader(ctx: Context, private val onLoaded: (success: Boolean, position: Int) -> Unit) {

    private val thumbsDir = PhotoHelper.getThumbsDir(ctx.applicationContext)
    private val memory = LruCache<String, Bitmap>(MEMORY_ENTRIES)
    private val pending = HashSet<String>()
    private val executor: ExecutorService = ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getThumbnail(
        ctx: Context, layer: TiledMapLayer, center: GeoPoint, zoom: Int, @Suppress("UNUSED_PARAMETER") imageView: ImageView,
        position: Int, shape: LayerIconRenderer.Shape, size: Int
    ): Bitmap? {
        val name = fileName(layer, center, zoom, shape, size)
        memory.get(name)?.let { return it }
        val file = File(thumbsDir, name)
        if (file.isFile) {
            BitmapFactory.decodeFile(file.path)?.let {
                memory.put(name, it)
                return it
            }
        }
        if (pending.add(name)) {
            val appCtx = ctx.applicationContext
            executor.execute {
                val bitmap = try {
                    LayerIconRenderer(appCtx, size, size).apply { setShape(shape) }.createIcon(layer, center, zoom)
                } catch (e: RuntimeException) {
                    Logger.report(e)
                    null
                }
                if (bitmap != null) {
                    try {
                        thumbsDir.mkdirs()
                        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    } catch (e: IOException) {
                        // kept in memory only
                        Logger.report(e)
                    }
                }
                mainHandler.post {
                    pending.remove(name)
                    if (bitmap != null) memory.put(name, bitmap)
                    onLoaded(bitmap != null, position)
                }
            }
        }
        return null
    }

    private fun fileName(layer: TiledMapLayer, center: GeoPoint, zoom: Int, shape: LayerIconRenderer.Shape, size: Int): String {
        val key = (layer.cachePrefix ?: layer.javaClass.simpleName).replace(Regex("[^A-Za-z0-9]+"), "_")
        return String.format(Locale.ROOT, "thumb_map_%s_%d_%.5f_%.5f_%s_%d.png", key, zoom, center.latitude, center.longitude, shape.name, size)
    }

    companion object {
        private const val MEMORY_ENTRIES = 40
    }
}
