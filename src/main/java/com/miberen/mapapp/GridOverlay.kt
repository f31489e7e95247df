/*
 * `onDraw` fills the shared viewport with the visible bounds and then draws the grid of the
 * current coordinate system. It picks a step from the span, then runs lines from the step multiple
 * at or below the low edge up to the high edge. Each line becomes a `Path` of points mapped to the
 * screen by `toScreen` and the optional projection matrix. The `Path`, `ScreenPoint`, `GeoPoint`
 * and `BoundingBox` are reused across lines and draws. `label` places its text at `screenPoint` as
 * the last line call left it, so each label must follow its line.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import app.geo.CoordinateBase
import app.geo.UtmConverter
import app.waypoints.MapOverlay
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.ScreenPoint

/**
 * A coordinate grid over the map: parallels and meridians at a round degree step ([CoordinateSystem.LATLON]),
 * or the easting and northing lines of the UTM zone of the map centre at a round metre step
 * ([CoordinateSystem.UTM]); about [TARGET_LINES] lines across the view, each labelled.
 */
class GridOverlay(ctx: Context, private var coordinateSystem: CoordinateSystem) : MapOverlay() {

    enum class CoordinateSystem { LATLON, UTM }

    /** The grid kinds under the names the map menu uses. */
    object CoordType {
        @JvmField val LATLON = CoordinateSystem.LATLON
        @JvmField val UTM = CoordinateSystem.UTM
    }

    /**
     * Density scales the 1 dp stroke, the 11 dp text and the 2 dp label margins into pixels.
     */
    private val density = ctx.resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(0xaa, 0x30, 0x30, 0x30)
        style = Paint.Style.STROKE
        strokeWidth = density
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x30, 0x30, 0x30); textSize = 11 * density }
    /**
     * The converter is built only when the UTM grid is first drawn.
     */
    private val utm by lazy { UtmConverter() }
    private val viewport = BoundingBox()
    private val screenPoint = ScreenPoint()
    private val path = Path()
    private val gp = GeoPoint()

    fun setCoordinateSystem(system: CoordinateSystem) {
        coordinateSystem = system
    }

    fun setCoordType(system: CoordinateSystem) = setCoordinateSystem(system)

    fun getCoordinateSystem() = coordinateSystem

    /**
     * The size is taken in pixels as given, without density scaling.
     */
    fun setLabelSize(size: Float) {
        textPaint.textSize = size
    }

    fun setLineColor(color: Int) {
        linePaint.color = color
        // The text colour gets its alpha byte forced to 0xff, while the lines keep the given
        // alpha. For example, 0x80FF0000 draws half-transparent red lines with solid red text.
        textPaint.color = color or (0xff shl 24)
    }

    fun setLineWidth(width: Float) {
        linePaint.strokeWidth = width
    }

    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
        mapView.fillViewport(viewport)
        // An empty viewport draws nothing.
        if (viewport.isEmpty) return
        when (coordinateSystem) {
            CoordinateSystem.LATLON -> drawLatLon(canvas, mapView, projection)
            CoordinateSystem.UTM -> drawUtm(canvas, mapView, projection)
        }
    }

    private fun drawLatLon(canvas: Canvas, mapView: MapViewHolder, projection: Matrix?) {
        // The span is the larger of width and height. For example, a span of 3° gives 3/1=3, which
        // is under 6, then 3/0.5=6, so the step is 0.5.
        val step = degreeStep(maxOf(viewport.width, viewport.height))
        // Flooring to a multiple of the step puts the first line at or before the west edge. For
        // example, west 7.3 with step 0.5 starts at 7.0.
        var lon = floor(viewport.west / step) * step
        while (lon <= viewport.east) {
            // With 2 samples, each meridian is drawn through three points from north to south.
            line(canvas, mapView, projection, viewport.north, lon, viewport.south, lon, 2)
            label(canvas, formatDegrees(lon, step, "E", "W"))
            lon += step
        }
        var lat = floor(viewport.south / step) * step
        while (lat <= viewport.north) {
            line(canvas, mapView, projection, lat, viewport.west, lat, viewport.east, 2)
            label(canvas, formatDegrees(lat, step, "N", "S"))
            lat += step
        }
    }

    private fun drawUtm(canvas: Canvas, mapView: MapViewHolder, projection: Matrix?) {
        val centre = mapView.getCenter()
        // If the centre is more than 84° from the equator, no UTM grid is drawn.
        if (abs(centre.latitude) > 84) return
        val zoneCoord = CoordinateBase()
        utm.fromLatLon(centre.latitude, centre.longitude, zoneCoord)
        // the corners in the centre's zone give the easting and northing range shown
        var minE = Double.MAX_VALUE
        var maxE = -Double.MAX_VALUE
        var minN = Double.MAX_VALUE
        var maxN = -Double.MAX_VALUE
        val c = CoordinateBase()
        for ((lat, lon) in listOf(viewport.north to viewport.west, viewport.north to viewport.east, viewport.south to viewport.west, viewport.south to viewport.east)) {
            // Before each corner, the coordinate is reset to the centre's zone and band, so all
            // four corners share one zone. Latitude is clamped to -80..84 for the conversion.
            c.set(zoneCoord.zone(), zoneCoord.band()!!, 0.0, 0.0)
            utm.fromLatLonWithZone(lat.coerceIn(-80.0, 84.0), lon, c, true)
            minE = minOf(minE, c.easting()); maxE = maxOf(maxE, c.easting())
            minN = minOf(minN, c.northing()); maxN = maxOf(maxN, c.northing())
        }
        // For example, corners spanning 40 km east-west and 30 km north-south give a span of 40000
        // and a step of 5000 (40000/10000=4, which is under 6, and 40000/5000=8).
        val step = meterStep(maxOf(maxE - minE, maxN - minN))
        // For example, minE 412300 with step 5000 starts at 410000.
        var e = floor(minE / step) * step
        while (e <= maxE) {
            // Easting lines run across the whole northing range, and northing lines across the
            // whole easting range.
            utmLine(canvas, mapView, projection, zoneCoord, e, minN, e, maxN)
            label(canvas, formatMeters(e, step))
            e += step
        }
        var n = floor(minN / step) * step
        while (n <= maxN) {
            utmLine(canvas, mapView, projection, zoneCoord, minE, n, maxE, n)
            label(canvas, formatMeters(n, step))
            n += step
        }
    }

    /** A UTM grid line, bent as it is on the map: drawn through [SAMPLES] points. */
    private fun utmLine(canvas: Canvas, mapView: MapViewHolder, projection: Matrix?, zone: CoordinateBase, e1: Double, n1: Double, e2: Double, n2: Double) {
        path.rewind()
        val c = CoordinateBase()
        // With `SAMPLES` at 8, each UTM line uses nine points, so it can follow the curve on the
        // map.
        for (i in 0..SAMPLES) {
            val f = i.toDouble() / SAMPLES
            c.set(zone.zone(), zone.band()!!, e1 + (e2 - e1) * f, n1 + (n2 - n1) * f)
            utm.toLatLon(c, gp)
            toScreen(mapView, gp.latitude, gp.longitude, projection)
            if (i == 0) path.moveTo(screenPoint.x, screenPoint.y) else path.lineTo(screenPoint.x, screenPoint.y)
        }
        canvas.drawPath(path, linePaint)
    }

    private fun line(canvas: Canvas, mapView: MapViewHolder, projection: Matrix?, lat1: Double, lon1: Double, lat2: Double, lon2: Double, samples: Int) {
        path.rewind()
        for (i in 0..samples) {
            val f = i.toDouble() / samples
            toScreen(mapView, lat1 + (lat2 - lat1) * f, lon1 + (lon2 - lon1) * f, projection)
            if (i == 0) path.moveTo(screenPoint.x, screenPoint.y) else path.lineTo(screenPoint.x, screenPoint.y)
        }
        canvas.drawPath(path, linePaint)
    }

    /** Writes [text] beside the line drawn last, at its end point kept inside the view. */
    private fun label(canvas: Canvas, text: String) {
        // The x position is kept between a 2 dp left margin and the point where the text still
        // fits on the right. The text is then drawn 2 dp further right.
        val x = screenPoint.x.coerceIn(2 * density, canvas.width - textPaint.measureText(text) - 2 * density)
        // The baseline stays at least one text height plus 2 dp below the top, so the text is
        // never cut off.
        val y = screenPoint.y.coerceIn(textPaint.textSize + 2 * density, canvas.height - 2 * density)
        canvas.drawText(text, x + 2 * density, y - 2 * density, textPaint)
    }

    private fun toScreen(mapView: MapViewHolder, lat: Double, lon: Double, projection: Matrix?) {
        mapView.toScreen(lat, lon, screenPoint, false)
        if (projection != null) {
            // The matrix is applied to the screen point the map view returned, and the result
            // replaces it.
            val pts = floatArrayOf(screenPoint.x, screenPoint.y)
            projection.mapPoints(pts)
            screenPoint.set(pts[0], pts[1])
        }
    }

    companion object {
        const val TARGET_LINES = 6
        private const val SAMPLES = 8
        /**
         * The steps are in descending order, so `firstOrNull` finds the largest one that gives
         * enough lines. Spans too small for any step fall back to 0.001.
         */
        private val DEGREE_STEPS = doubleArrayOf(30.0, 10.0, 5.0, 2.0, 1.0, 0.5, 0.25, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002, 0.001)

        /** The largest round degree step that gives at least [TARGET_LINES] lines over [span] degrees. */
        fun degreeStep(span: Double): Double = DEGREE_STEPS.firstOrNull { span / it >= TARGET_LINES } ?: DEGREE_STEPS.last()

        /** The largest step of 1, 2 or 5 times a power of ten metres giving at least [TARGET_LINES] lines over [span] metres. */
        fun meterStep(span: Double): Double {
            var step = 1_000_000.0
            while (step > 1 && span / step < TARGET_LINES) {
                // `toString` of these values starts with the leading digit, so the step runs
                // 1000000, 500000, 200000, 100000, 50000 and so on. A '5' goes down to 2 of that
                // power, and a '2' or '1' halves. The loop stops at 1 m.
                step = when (step.toString()[0]) { '5' -> step / 5 * 2; '2' -> step / 2; else -> step / 2 }
            }
            return step
        }

        fun formatDegrees(value: Double, step: Double, pos: String, neg: String): String {
            // Steps of 1 or more show no decimals. Smaller steps use the larger of the step's own
            // scale and the power of ten it reaches. For example, 0.25 gives 2 decimals and 0.005
            // gives 3.
            val decimals = if (step >= 1) 0 else java.math.BigDecimal.valueOf(step).stripTrailingZeros().scale().coerceAtLeast(ceil(-kotlin.math.log10(step)).toInt())
            // The sign becomes the hemisphere letter, and zero counts as positive: 0 with "E"/"W"
            // gives "0°E". `Locale.US` keeps the decimal point a dot.
            return String.format(Locale.US, "%.${decimals}f°%s", abs(value), if (value >= 0) pos else neg)
        }

        /**
         * Steps of 1 km or more are shown in whole kilometres, so 415000 becomes "415 km". Smaller
         * steps are shown in whole metres.
         */
        fun formatMeters(value: Double, step: Double): String =
            if (step >= 1000) String.format(Locale.US, "%.0f km", value / 1000) else String.format(Locale.US, "%.0f m", value)
    }
}
