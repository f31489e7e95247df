package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.routes.RouteStore
import sensors.GeoPoint
import kotlin.concurrent.thread
import kotlin.math.max

/**
 * Draws the small pictures of the routes in the route list: each route's line, fitted into a
 * square, off the main thread. [onLoaded] hears (true, row) once a picture is ready.
 */
class ThumbnailLoader(ctx: Context, private val onLoaded: (changed: Boolean, position: Int) -> Unit) {

    private val size = ThumbnailSizeProvider.sizeFor(ctx)
    private val color = ContextCompat.getColor(ctx, R.color.route)
    private val cache = LruCache<Long, Bitmap>(64)
    private val loading = HashSet<Long>()
    private val main = Handler(Looper.getMainLooper())

    /**
     * The picture of route [routeId] if drawn already; otherwise starts drawing it (once) and
     * returns null. A route of fewer than two points gets no picture.
     */
    fun load(ctx: Context, routeId: Long, imageView: ImageView, position: Int): Bitmap? {
        cache.get(routeId)?.let { return it }
        if (!loading.add(routeId)) return null
        imageView.tag = routeId
        val store = RouteStore.getOrCreate(ctx.applicationContext)
        thread(name = "route-thumb") {
            val bm = store.getPoints(routeId)?.takeIf { it.size > 1 }?.let { draw(it) }
            main.post {
                loading.remove(routeId)
                if (bm != null) cache.put(routeId, bm)
                onLoaded(bm != null, position)
            }
        }
        return null
    }

    private fun draw(points: List<GeoPoint>): Bitmap {
        val minLat = points.minOf { it.latitude }
        val maxLat = points.maxOf { it.latitude }
        val minLon = points.minOf { it.longitude }
        val maxLon = points.maxOf { it.longitude }
        val margin = size * 0.1f
        val scale = (size - 2 * margin) / max(max(maxLat - minLat, maxLon - minLon), 1e-9).toFloat()
        val path = Path()
        points.forEachIndexed { i, p ->
            val x = margin + ((p.longitude - minLon) * scale).toFloat()
            val y = size - margin - ((p.latitude - minLat) * scale).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        val bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        Canvas(bm).drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = max(2f, size / 24f)
            this.color = this@ThumbnailLoader.color
        })
        return bm
    }
}
