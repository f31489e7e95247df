/*
 * Draws city labels from a local cities table on the map and lets a tap select one of them. Each
 * draw first checks the map center and zoom; when they have changed enough, a background thread
 * queries up to 50 cities inside the visible bounds and swaps them into the shared `cities` list.
 * Drawing, the worker's swap and `onTouch` all lock on that list. Drawing records each label's
 * screen position, and `onTouch` uses those positions to find the nearest label within reach. A
 * count of the loaded cities is drawn near the bottom-left corner.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import app.geocode.SearchResult
import app.geo.Logger
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.ScreenPoint
import theme.Dimens
import app.waypoints.MapOverlay
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Fetch stored cities from the cities database to display on screen.
 *
 * @param ctx context used to open the database and read resources
 */
class CitiesOverlay(ctx: Context) : MapOverlay() {

    /**
     * x and y stay NaN until `drawCity` places the label, so freshly queried cities cannot be
     * tapped before their first draw.
     */
    private class CityEntry(val label: String, val lat: Double, val lon: Double) {
        /** Where the label was last drawn. */
        var x = Float.NaN
        var y = Float.NaN
    }

    /**
     * Set by `onTouch`; it is null when the last touch hit no label.
     */
    private var selected: SearchResult? = null

    private val db = CitiesDatabase.getOrCreate(ctx.applicationContext).database
    private val point = ScreenPoint(0f, 0f)
    private val cities = ArrayList<CityEntry>()
    /**
     * Starts at -1 so the first draw differs from any non-negative zoom and triggers a query.
     */
    private var lastZoom = -1
    private val bbox = BoundingBox()
    private val center = GeoPoint(0.0, 0.0)
    private var worker: Thread? = null
    /**
     * With `lastLon`, this is the map center at the last query; both start at 0.0.
     */
    private var lastLat : Double = 0.0
    private var lastLon : Double = 0.0

    private val textPaint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        textSize = ctx.resources.getDimension(Dimens.label_text_size)
        color = Color.BLACK
        typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Copies the size, alignment and typeface of `textPaint`, then strokes in white at alpha 204
     * of 255, which gives the black fill a light edge.
     */
    private val outlinePaint = Paint(textPaint).apply {
        strokeWidth = 1f
        style = Paint.Style.STROKE
        color = Color.WHITE
        alpha = 204
    }

    override fun getTitle(ctx: Context) = "Cities DB"

    override fun draw(canvas: Canvas, mapView: MapViewHolder, drawTarget: MapOverlay.DrawTarget, matrix: Matrix?) {
        updateBounds(mapView)
        // The count sits three text heights above the bottom edge and one text height in from the
        // left.
        val cntY = (mapView as View).height - 3 * textPaint.textSize
        canvas.drawText("#${cities.size}", textPaint.textSize, cntY, textPaint)

        synchronized (cities) {
            if (cities.isEmpty()) return

            for (c in cities) {
                drawCity(canvas, mapView, c)
            }
        }
    }

    private fun drawCity(canvas: Canvas, mapView: MapViewHolder, city: CityEntry) {
        mapView.toScreen(city.lat, city.lon, point, true)
        city.x = point.x
        city.y = point.y
        canvas.drawText(city.label, point.x, point.y, textPaint)
        // The outline is drawn after the fill, so the stroke lies on top of it.
        canvas.drawText(city.label, point.x, point.y, outlinePaint)
    }

    private fun updateBounds(mapView: MapViewHolder) {
        mapView.fillCenter(center)
        val lat = center.latitude
        val lon = center.longitude
        val zoom = mapView.zoomLevel

        // A new query runs on a zoom change or a latitude or longitude move above 0.2 degrees.
        if (lastZoom != zoom || abs(lat - lastLat) > 0.2 || abs(lon - lastLon) > 0.2) {
            // Bounds are read only when a query runs. For example, a center moving from 48.00 to
            // 48.15 keeps the old result, but a move to 48.25 queries again.
            mapView.fillBounds(bbox)
            startQuery(bbox)
            // These are stored after the query starts, so later draws measure their movement from
            // this query's center.
            lastLat = lat
            lastLon = lon
            lastZoom = zoom
        }
    }

    private fun startQuery(bbox: BoundingBox) {
        // `join` blocks the drawing thread until the old query has swapped in its result, so an
        // older result is never written after a newer one.
        worker?.let { t ->
            if (t.isAlive) {
                t.interrupt()
                try {
                    t.join()
                } catch (e: InterruptedException) {
                    Logger.report(e)
                }
            }
        }

        worker = Thread { queryCities(bbox) }.also { it.start() }
    }

    private fun queryCities(bbox: BoundingBox) {
        val tmp = ArrayList<CityEntry>()

        val cols = arrayOf("label", "lat", "lon")
        val nw = GeoPoint(0.0, 0.0).also { bbox.fillNorthWest(it) }
        val se = GeoPoint(0.0, 0.0).also { bbox.fillSouthEast(it) }

        // The order matches the placeholders: latitude from south to north, then longitude from
        // west to east. For example, nw (50, 8) and se (48, 11) select latitudes 48 to 50 and
        // longitudes 8 to 11.
        val args = arrayOf(nw.latitude.toString(), se.latitude.toString(), nw.longitude.toString(), se.longitude.toString())

        // The limit argument caps the result at 50 rows, and no order is requested.
        val cursor = db.query("cities", cols, "lat <=? AND lat >=? AND lon >=? AND lon <=?", args, null, null, null, 50.toString())
        cursor?.use { c ->
            if (c.moveToFirst()) {
                do {
                    val label = c.getString(c.getColumnIndex("label"))
                    val lat = c.getDouble(c.getColumnIndex("lat"))
                    val lon = c.getDouble(c.getColumnIndex("lon"))
                    tmp.add(CityEntry(label!!, lat, lon))
                } while (c.moveToNext())
            }
        }

        // The list is built in `tmp` outside the lock, so draw and touch wait only for the swap.
        synchronized (cities) {
            cities.clear()
            cities.addAll(tmp)
        }
    }

    /** True when [e] touches a drawn city label; [getSelectedResult] then gives that city. */
    fun onTouch(e: MotionEvent): Boolean {
        // For example, a text size of 30 px gives a 45 px reach.
        val reach = textPaint.textSize * 1.5f
        // Searches a copy taken under the lock. The nearest drawn label wins, but only if it lies
        // within reach.
        selected = synchronized(cities) { cities.toList() }.filter { !it.x.isNaN() }
            .minByOrNull { hypot(it.x - e.x, it.y - e.y) }
            ?.takeIf { hypot(it.x - e.x, it.y - e.y) <= reach }
            ?.let { SearchResult("cities", it.label, it.lat, it.lon) }
        return selected != null
    }

    /**
     * Keeps the result of the last `onTouch` until the next touch.
     */
    fun getSelectedResult(): SearchResult? = selected
}
