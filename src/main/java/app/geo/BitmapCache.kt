package app.geo

import android.content.Context
import android.graphics.Bitmap
import android.util.DisplayMetrics
import android.util.LruCache

/**
 * Implementation for a bitmap cache based on the size of the screen.
 *
 */
class BitmapCache(maxSize: Int): LruCache<String, Bitmap>(maxSize) {

    companion object {

        /**
         * Cache size of 12 per pixel of the screen.
         *
         * @return Cache-Size based on size of screen.
         */
        private fun screenCacheSize(context: Context): Int {
            val displayMetrics: DisplayMetrics = context.resources.displayMetrics
            // Example: a 1080 × 1920 screen gives 2,073,600 × 12 = 24,883,200.
            return displayMetrics.widthPixels * displayMetrics.heightPixels * 12
        }
    }

    /**
     * Returns null if the key was never added or has been evicted. A hit makes the entry the most
     * recently used.
     */
    fun getBitmap(url: String): Bitmap? {
        return get(url)
    }

    override fun sizeOf(key: String, value: Bitmap): Int {
        return value.byteCount
    }

    /**
     * @param ctx The application [Context] object to get the screen resolution from.
     */
    constructor(ctx: Context) : this(
        screenCacheSize(
            ctx
        )
    )
}
