/*
 * Builds unit picker dialogs for area and distance, and formats a track summary with bold values.
 * Each dialog fills one UnitGroup through repeated addUnitGroup calls: a custom entry first, then
 * one group per measuring system level. showUnitDialog then puts the group, single selection and
 * the caller's action code into the dialog's arguments and shows it.
 */
package app.geo

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.dialog2.UnitPickerDialog
import app.route2.UnitItems
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.StringResourceIds
import sensors.TrackMetrics
import theme.CommonStrings

/**
 * Helper for unit picker dialogs and the formatting of track metrics.
 *
 */
object MetricsDialogHelper {

    private fun addUnitGroup(activity: FragmentActivity, g: UnitPickerDialog.UnitGroup, groupNameRes: Int, units: List<MeasureValue.Unit>) {
        val unitLabels = ArrayList<String>()
        val unitItems = ArrayList<UnitItems.UnitItem>()

        for (u in units) {
            // getUnitName has no name for CUSTOM, so it gets a fixed string resource; other units
            // show the combined long and short label.
            val sUnitName = if (u == MeasureValue.Unit.CUSTOM) activity.getString(CommonStrings.a) else MeasureValue.getUnitLabel(activity, u)
            unitLabels.add(sUnitName)
            unitItems.add(UnitItems.UnitItem(u))
        }

        val sGroupName = activity.getString(groupNameRes)
        // Labels and items are added in the same order, so index i in both lists refers to the
        // same unit.
        g.setup(sGroupName, unitLabels, unitItems)
    }

    private fun wrapTag(tag: String, content: String): String {
        return "<$tag>$content</$tag>"
    }

    private fun showUnitDialog(activity: FragmentActivity, g: UnitPickerDialog.UnitGroup, actionCode: Int) {
        val dlg = UnitPickerDialog()
        val args = Bundle()
        args.putBoolean("multislct", false)
        args.putParcelable("groups", g)
        args.putString("bt.pos.txt", activity.getString(StringIds2.G))
        args.putInt("action", actionCode)
        dlg.arguments = args

        DialogHelper.show(activity, dlg)
    }

    fun showAreaDialog(activity: FragmentActivity, actionCode: Int) {
        val g = UnitPickerDialog.UnitGroup()
        addUnitGroup(activity, g, StringIds2.m4, listOf(MeasureValue.Unit.CUSTOM))
        // Area gets only levels 1 and 2, while showDistanceDialog adds a third group for level 3.
        addUnitGroup(activity, g, StringIds2.V2, MeasureValue.areaUnits(1))
        addUnitGroup(activity, g, StringIds2.d2, MeasureValue.areaUnits(2))
        showUnitDialog(activity, g, actionCode)
    }

    fun showDistanceDialog(activity: FragmentActivity, actionCode: Int) {
        val g = UnitPickerDialog.UnitGroup()
        addUnitGroup(activity, g, StringIds2.m4, listOf(MeasureValue.Unit.CUSTOM))
        addUnitGroup(activity, g, StringIds2.V2, MeasureValue.distanceUnits(1))
        addUnitGroup(activity, g, StringIds2.d2, MeasureValue.distanceUnits(2))
        addUnitGroup(activity, g, StringIds2.a3, MeasureValue.distanceUnits(3))
        showUnitDialog(activity, g, actionCode)
    }

    fun formatTrackMetrics(ctx: Context, trackMetrics: TrackMetrics, separator: String = " "): String {
        val sb = StringBuilder()

        val anzTracks = trackMetrics.tracks().size
        // With 3 tracks the plural text for 3 and the separator come first; one or zero tracks
        // start straight with the distance.
        if (anzTracks > 1) {
            sb.append(ctx.resources.getQuantityString(StringResourceIds.h, anzTracks, anzTracks))
            sb.append(separator)
        }


        val sDistance = UnitConverter.formatDistance(trackMetrics.totalDistance(), null).formatWithValue(ctx)
        // The total duration is scaled by 1000 before formatting, so 90 is passed as 90000.
        val sDuration = UnitConverter.formatElapsedTime(trackMetrics.totalDuration() * 1000L)

        // Only the values are wrapped in b tags, not the labels.
        sb.append(ctx.getString(StringIds2.L0)).append(": ")
            .append(wrapTag("b", sDistance))
            .append(separator)
            .append(ctx.getString(StringIds2.n1)).append(": ")
            .append(wrapTag("b", sDuration))

        return sb.toString()
    }
}
