/*
 * Looks up a stored shape by the id in the "shapeId" extra and shows its fields as labelled text
 * lines in a scrolling view. When the lookup gives null, it shows a not-found message instead.
 */
package com.miberen.mapapp.shapes

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.geo.DateFormatter
import app.routes.ShapesManager
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.R

/**
 * The details of the stored shape "shapeId" (ShapesManager): name, description, date, file, the
 * centre of its area and the area's bounds.
 */
class ShapeDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.shape_details)

        val text = TextView(this).apply { id = R.id.shape_details_text; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(text) })

        // Without a "shapeId" extra the id is -1, and the lookup goes ahead with it.
        val shape = ShapesManager.getInstance(this).getShape(this, intent.getLongExtra("shapeId", -1))
        if (shape == null) {
            text.setText(R.string.shape_not_found)
            return
        }
        val lines = ArrayList<String>()
        lines.add("${getString(R.string.shape_name)}: ${shape.name ?: ""}")
        // A blank or missing description gets no line at all, while a missing name still gets its
        // line with an empty value.
        shape.description?.takeIf { it.isNotBlank() }?.let { lines.add("${getString(R.string.shape_description)}: $it") }
        lines.add("${getString(R.string.shape_time)}: ${DateFormatter.formatMillis(shape.time)}")
        lines.add("${getString(R.string.shape_file)}: ${shape.path}")
        shape.location?.let {
            lines.add("${getString(R.string.shape_center)}: ${CoordFormatFactory.createFromDefaultPrefs(this).formatLocationWithType(this, it)}")
        }
        // The bounds are listed in north, east, south, west order, without formatting.
        shape.getBBox()?.let { b ->
            lines.add("${getString(R.string.shape_area)}: ${b.north}, ${b.east}, ${b.south}, ${b.west}")
        }
        text.text = lines.joinToString("\n")
    }
}
