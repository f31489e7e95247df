package geodata

import android.graphics.Color

/**
 * How a vector object is drawn, read from the simplestyle properties of its feature (stroke,
 * stroke-width, fill, marker-color, marker-size); [legend] is the legend entry it belongs to.
 */
class GeoObjectStyle(
    val kind: GeoObject.Kind,
    val strokeColor: Int,
    val fillColor: Int,
    /** In dp. */
    val strokeWidth: Float,
    /** Point radius in dp. */
    val radius: Float,
    val legend: String?
) {
    companion object {
        fun fromProperties(kind: GeoObject.Kind, props: Map<String, String>): GeoObjectStyle {
            val stroke = color(props["stroke"] ?: props["marker-color"], Color.parseColor("#ff1565c0"))
            val fillAlpha = props["fill-opacity"]?.toFloatOrNull()?.coerceIn(0f, 1f) ?: 0.4f
            val fill = color(props["fill"] ?: props["marker-color"], stroke).let {
                Color.argb((fillAlpha * 255).toInt(), Color.red(it), Color.green(it), Color.blue(it))
            }
            val radius = when (props["marker-size"]) {
                "small" -> 4f
                "large" -> 8f
                else -> 6f
            }
            return GeoObjectStyle(kind, stroke, fill, props["stroke-width"]?.toFloatOrNull() ?: 3f, radius, props["legend"])
        }

        private fun color(s: String?, default: Int): Int {
            if (s.isNullOrBlank()) return default
            val c = s.trim()
            return try {
                // simplestyle allows the short form #rgb.
                Color.parseColor(if (c.length == 4 && c[0] == '#') "#" + c.substring(1).map { "$it$it" }.joinToString("") else c)
            } catch (e: IllegalArgumentException) {
                default
            }
        }
    }
}
