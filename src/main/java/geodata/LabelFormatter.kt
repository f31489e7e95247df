package geodata

import android.content.Context
import com.miberen.mapapp.R

/** The text naming an object that has no name of its own: its legend entry, else its kind. */
object LabelFormatter {
    @JvmStatic
    fun format(ctx: Context, style: GeoObjectStyle?): String? {
        if (style == null) return null
        style.legend?.takeIf { it.isNotBlank() }?.let { return it }
        return ctx.getString(
            when (style.kind) {
                GeoObject.Kind.PLACEMARK, GeoObject.Kind.POINT -> R.string.geo_object_point
                GeoObject.Kind.ROUTE, GeoObject.Kind.TRACK -> R.string.geo_object_line
                GeoObject.Kind.POLYGON -> R.string.geo_object_area
            }
        )
    }
}
