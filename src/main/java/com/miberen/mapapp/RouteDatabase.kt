package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.routes.RouteStore
import app.waypoints.MapOverlay
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.ScreenPoint

/**
 * The stored routes on a map: each route asked for by [getBoundingBox] is read from the route
 * store once and drawn as a line in the route colour of the settings.
 */
class RouteDatabase private constructor(ctx: Context) : MapOverlay() {

    private val store = RouteStore.getOrCreate(ctx)
    private val routes = LinkedHashMap<Long, List<GeoPoint>>()
    private val path = Path()
    private val p = ScreenPoint()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        color = prefs.getInt("pref_route_style_color", ContextCompat.getColor(ctx, ColorIds.route))
        strokeWidth = DefaultPrefs.getRouteLineWidth(ctx, prefs)
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    /** The box around the routes [ids] (which are drawn from now on); null when none has points. */
    @Synchronized
    fun getBoundingBox(ids: LongArray): BoundingBox? {
        var box: BoundingBox? = null
        for (id in ids) {
            val points = routes.getOrPut(id) { store.getPoints(id).orEmpty() }
            for (pt in points) box = (box ?: BoundingBox(pt.latitude, pt.longitude, pt.latitude, pt.longitude)).extend(pt)
        }
        return box
    }

    @Synchronized
    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
        for (points in routes.values) {
            if (points.size < 2) continue
            path.rewind()
            points.forEachIndexed { i, pt ->
                transform(mapView, pt, projection, p)
                if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
            canvas.drawPath(path, paint)
        }
    }

    companion object {
        /** A new overlay over the route store of [ctx]'s app. */
        fun getInstance(ctx: Context): RouteDatabase = RouteDatabase(ctx)
    }
}
