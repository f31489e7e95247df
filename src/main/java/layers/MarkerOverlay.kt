package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import app.waypoints.MapOverlay
import app.waypoints.UnitsOverlay
import com.miberen.mapapp.MapViewHolder
import java.util.Locale
import sensors.GeoPoint
import sensors.ScreenPoint

/**
 * Markers set on the map: a pin each with a label of its name, its coordinates and its distance
 * from the current location (each line led by its caption), [labelOffset] px below the pin.
 */
class MarkerOverlay(
    ctx: Context,
    textColor: Int,
    private val labelOffset: Float,
    textSize: Float,
    private val nameLabel: String,
    private val coordsLabel: String,
    private val distanceLabel: String
) : MapOverlay(), UnitsOverlay {

    class Marker(val position: GeoPoint, val name: String?) {
        var isVisible = true
            private set

        fun setVisible(visible: Boolean) {
            isVisible = visible
        }

        /** A text set here is drawn in place of the name, coordinates and distance lines. */
        internal var text: String? = null
        private var followMode = false
        /** Whether the pin lay inside the map at its last drawing. */
        internal var onScreen = false

        fun setLabel(label: String) {
            text = label
        }

        /** The host keeps the map centred on this marker while it moves. */
        fun setFollowMode(follow: Boolean) {
            followMode = follow
        }

        fun isFollowMode() = followMode

        fun isVisibleOnScreen() = onScreen
    }

    private val density = ctx.resources.displayMetrics.density
    private val markers = ArrayList<Marker>()
    private var location: GeoPoint? = null
    private var useImperial = false
    private val dist = FloatArray(1)
    private val pinPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x00, 0x89, 0x7b) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = textColor; this.textSize = textSize; textAlign = Paint.Align.CENTER }
    private val p = ScreenPoint()

    @Synchronized
    fun addMarker(position: GeoPoint, name: String?): Marker = Marker(position, name).also { markers.add(it) }

    @Synchronized
    fun removeMarker(marker: Marker) = markers.remove(marker)

    @Synchronized
    fun clear() = markers.clear()

    fun setTextSize(size: Float) {
        textPaint.textSize = size
    }

    fun updateLocation(loc: Location) {
        location = GeoPoint.fromLocation(loc)
    }

    /** Reads the unit system again (imperial when the preference says so). */
    override fun onUnitsChanged() {
        useImperial = context?.let {
            androidx.preference.PreferenceManager.getDefaultSharedPreferences(it).getString("unit_system", "metric") == "imperial"
        } ?: false
    }

    /** The label lines of [m]: name, coordinates, and distance when a location is known. */
    fun labelLines(m: Marker): List<String> {
        m.text?.let { return it.split("\n") }
        val lines = ArrayList<String>()
        if (!m.name.isNullOrBlank()) lines.add("$nameLabel: ${m.name}")
        lines.add(String.format(Locale.US, "%s: %.5f, %.5f", coordsLabel, m.position.latitude, m.position.longitude))
        location?.let { l ->
            Location.distanceBetween(l.latitude, l.longitude, m.position.latitude, m.position.longitude, dist)
            val d = dist[0].toDouble()
            val text = if (useImperial) {
                val ft = d / 0.3048
                if (ft >= 5280) String.format(Locale.US, "%.2f mi", ft / 5280) else "${ft.toInt()} ft"
            } else if (d >= 1000) String.format(Locale.US, "%.2f km", d / 1000) else "${d.toInt()} m"
            lines.add("$distanceLabel: $text")
        }
        return lines
    }

    @Synchronized
    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
        for (m in markers) {
            if (!m.isVisible) continue
            transform(mapView, m.position, projection, p)
            m.onScreen = p.x >= 0f && p.y >= 0f && p.x <= canvas.width && p.y <= canvas.height
            canvas.drawCircle(p.x, p.y, 6 * density, pinPaint)
            var y = p.y + labelOffset + textPaint.textSize
            for (line in labelLines(m)) {
                canvas.drawText(line, p.x, y, textPaint)
                y += textPaint.textSize * 1.2f
            }
        }
    }
}
