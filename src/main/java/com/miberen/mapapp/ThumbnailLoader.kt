package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.routes.RouteStore
import routes.MeasurementManager
import sensors.GeoPoint
import kotlin.concurrent.thread
import kotlin.math.max

/**
 * Draws the small pictures of the routes in the route list (each route's line, fitted into a
 * square) and of the stored measurements, off the main thread. [onLoaded] hears (true, row) once a picture is ready.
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
        val store = RouteStore.getOrCreate(ctx.applicationContext)
        return load(routeId, imageView, position) { store.getPoints(routeId)?.takeIf { it.size > 1 }?.let { draw(it) } }
    }

    /**
     * The picture of the stored measurement [measurementId] (routes.MeasurementManager) drawn in
     * [style], loaded as the routes' pictures are; a measurement without points gets none.
     */
    fun load(ctx: Context, measurementId: Long, imageView: ImageView, position: Int, style: ThumbnailRenderer.Style): Bitmap? {
        val store = MeasurementManager.getInstance(ctx.applicationContext)
        return load(measurementId, imageView, position) {
            store.getPoints(measurementId)?.takeIf { it.isNotEmpty() }?.let { ThumbnailRenderer.render(it, size, style) }
        }
    }

    private fun load(id: Long, imageView: ImageView, position: Int, draw: () -> Bitmap?): Bitmap? {
        cache.get(id)?.let { return it }
        if (!loading.add(id)) return null
        imageView.tag = id
        thread(name = "route-thumb") {
            val bm = draw()
            main.post {
                loading.remove(id)
                if (bm != null) cache.put(id, bm)
                onLoaded(bm != null, position)
            }
        }
        return null
    }

    private fun draw(points: List<GeoPoint>): Bitmap {
        val (xs, ys) = ThumbnailRenderer.fit(points, size, size * 0.1f)
        val path = ThumbnailRenderer.pathOf(xs, ys)
        val bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        Canvas(bm).drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = max(2f, size / 24f)
            this.color = this@ThumbnailLoader.color
        })
        return bm
    }
}
