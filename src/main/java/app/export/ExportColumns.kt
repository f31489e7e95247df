/*
 * Defines the columns the CSV exporters can write, the default and full column sets in the order
 * they appear in the file, and the header title for each column.
 */
package app.export

import android.content.Context
import theme.CommonStrings

object ExportColumns {
    val allColumns = arrayOf(
        Column.Name,
        Column.Description,
        Column.Latitude,
        Column.Longitude,
        Column.Altitude,
        Column.Time,
        Column.IconId,
        Column.UTM
    )

    val defaultColumns = arrayOf(
        Column.Latitude,
        Column.Longitude,
        Column.Altitude,
        Column.Time
    )

    enum class Column {
        Name, Description, Latitude, Longitude, Altitude, Time, IconId, UTM
    }

    fun columnTitle(ctx: Context, column: Column): String {
        val resId = when (column) {
            Column.Latitude -> CommonStrings.latitude
            Column.Longitude -> CommonStrings.longitude
            Column.Altitude -> CommonStrings.altitude
            Column.Time -> CommonStrings.time
            Column.Description -> CommonStrings.description
            Column.Name -> CommonStrings.name
            // IconId and UTM return a fixed title instead of looking up a string resource; the
            // other columns map to a resource id read through ctx.
            Column.IconId -> return "IconId"
            Column.UTM -> return "UTM"
        }
        return ctx.getString(resId)
    }

}
