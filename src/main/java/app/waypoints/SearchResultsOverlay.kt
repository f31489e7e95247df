package app.waypoints

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.geocode.SearchResult
import com.miberen.mapapp.MapViewHolder
import sensors.BoundingBox
import sensors.ScreenPoint

/**
 * The places of a search: a marker each with its name below; the chosen result ([setSearchResult])
 * is drawn larger, on top of the others.
 */
class SearchResultsOverlay(ctx: Context) : MapOverlay() {

    private val density = ctx.resources.displayMetrics.density
    private val results = ArrayList<SearchResult>()
    private var selected: SearchResult? = null

    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x6a, 0x1b, 0x9a) }
    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xd8, 0x1b, 0x60) }
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2 * density }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 12 * density; textAlign = Paint.Align.CENTER }
    private val p = ScreenPoint()
    private val viewport = BoundingBox()

    @Synchronized
    fun setResults(list: List<SearchResult>) {
        results.clear()
        results.addAll(list)
        if (selected != null && selected !in results) selected = null
    }

    /** Shows [r] as the chosen result (added to the results if it is not among them). */
    @Synchronized
    fun setSearchResult(r: SearchResult?) {
        if (r != null && r !in results) results.add(r)
        selected = r
    }

    fun getSearchResult(): SearchResult? = selected

    @Synchronized
    fun clear() {
        results.clear()
        selected = null
    }

    @Synchronized
    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
        mapView.fillViewport(viewport)
        for (r in results) {
            if (r !== selected && viewport.contains(r.lat, r.lon)) drawResult(canvas, mapView, r, projection, markerPaint, 7 * density)
        }
        selected?.let { drawResult(canvas, mapView, it, projection, selectedPaint, 10 * density) }
    }

    private fun drawResult(canvas: Canvas, mapView: MapViewHolder, r: SearchResult, projection: Matrix?, paint: Paint, radius: Float) {
        mapView.toScreen(r.lat, r.lon, p, false)
        if (projection != null) {
            val a = floatArrayOf(p.x, p.y)
            projection.mapPoints(a)
            p.set(a[0], a[1])
        }
        canvas.drawCircle(p.x, p.y, radius, paint)
        canvas.drawCircle(p.x, p.y, radius, edgePaint)
        canvas.drawText(r.label ?: r.name, p.x, p.y + radius + textPaint.textSize, textPaint)
    }
}
