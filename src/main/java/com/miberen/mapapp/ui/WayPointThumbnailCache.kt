package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import app.geo.BitmapCache
import app.geo.Logger
import app.geo.PhotoHelper
import app.routes.WaypointDatabase
import com.miberen.mapapp.ThumbnailSizeProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sensors.Waypoint
import java.io.File

class WayPointThumbnailCache(ctx: Context, val thumbnailListener: ThumbnailListener?) {

    /**
     * The application context is kept because the load coroutine can outlive the caller's context.
     */
    private val context = ctx.applicationContext

    private val bitmapCache = BitmapCache(ctx)
    private val pendingKeys = HashSet<Long>()
    private val database = WaypointDatabase.getInstance(ctx)
    private val scope = CoroutineScope(Dispatchers.Main)

    fun clearCache() {
        bitmapCache.evictAll()
    }

    /**
     * Load the thumbnail for the given [photoFile] in the background, put it into the cache
     * and pass it to the [thumbnailListener].
     */
    private fun loadThumbnail(
        id: Long,
        photoFile: File
    ) {
        scope.launch {
            synchronized(pendingKeys) {
                pendingKeys.add(id)
            }

            val bmp = withContext(Dispatchers.IO) {
                PhotoHelper.loadThumbnail(context, photoFile, "thumb_wp_", ThumbnailSizeProvider.getThumbnailSize(context))
            }

            // A failed load (null) is neither cached nor reported. The id still leaves pendingKeys
            // below, so a later call tries again.
            if (bmp != null) {
                // The key is the id as a string, the same key showPhotoThumbnail reads.
                bitmapCache.put(id.toString(), bmp)
                thumbnailListener?.onThumbnailLoaded(id, bmp)
            }

            synchronized(pendingKeys) {
                pendingKeys.remove(id)
            }
        }
    }

    /**
     * If the given [Waypoint] has photos, the first one is used: a cached thumbnail is shown
     * inside the [imgView], otherwise the thumbnail is loaded in the background.
     *
     * @return `true` if a cached thumbnail was shown.
     */
    fun showPhotoThumbnail(wayPoint: Waypoint, imgView: ImageView): Boolean {
        // While a load for this id is running, return false without a database query, so no second
        // load starts.
        if (pendingKeys.contains(wayPoint.id)) {
            return false
        }

        var result = false
        val photos = database.getPhotos(wayPoint.id)
        if (photos.isNotEmpty()) {
            val f = File(photos.first().path)
            Logger.debug("${wayPoint.name} : containsPhoto $f")
            if (f.exists()) {
                val bmp = bitmapCache.get(wayPoint.id.toString())
                if (bmp == null) {
                    // The bitmap is not set here. The tag records which waypoint this view asked
                    // for, and the result goes to thumbnailListener.
                    imgView.tag = wayPoint.id
                    loadThumbnail(wayPoint.id, f)
                } else {
                    imgView.setImageBitmap(bmp)
                    result = true
                }
            }
        }

        return result
    }

    interface ThumbnailListener {
        fun onThumbnailLoaded(id: Long, bitmap: Bitmap)
    }
}
