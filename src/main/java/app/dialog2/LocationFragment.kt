/*
 * Shows a place passed in the arguments as its name and coordinates, formatted as the settings
 * say. The companion builds new anti-aliased paints for drawing areas, filled, selected or
 * outlined, with colours and width from resources.
 */
package app.dialog2

import android.app.Dialog
import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.R
import sensors.GeoPoint

/** Shows the place given as "gpoint" (a [GeoPoint]) in the coordinate format of the settings. */
class LocationFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        // Missing arguments or a missing "gpoint" give null, so the dialog has no title and an
        // empty message.
        val point = arguments?.let { BundleCompat.getParcelable(it, "gpoint", GeoPoint::class.java) }
        // The parts of the formatted place are joined by newlines.
        val text = point?.let { CoordFormatFactory.createFromDefaultPrefs(ctx).formatPlaceWithType(ctx, it, "\n") } ?: ""
        return AlertDialog.Builder(ctx)
            .setTitle(point?.name)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    /** The paints an area (a place, a measured polygon) is drawn with, each a new instance. */
    companion object {
        fun fillPaint(ctx: Context): Paint = areaPaint(ctx, R.color.location_fill, Paint.Style.FILL)

        fun selectedFillPaint(ctx: Context): Paint = areaPaint(ctx, R.color.location_fill_selected, Paint.Style.FILL)

        /**
         * getDimension returns the width already converted to pixels for this screen.
         */
        fun strokePaint(ctx: Context): Paint = areaPaint(ctx, R.color.location_stroke, Paint.Style.STROKE).apply {
            strokeWidth = ctx.resources.getDimension(R.dimen.location_stroke_width)
        }

        /**
         * Every call builds a new Paint, so callers can change theirs without affecting others.
         */
        private fun areaPaint(ctx: Context, colorRes: Int, paintStyle: Paint.Style) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(ctx, colorRes)
            style = paintStyle
        }
    }
}
