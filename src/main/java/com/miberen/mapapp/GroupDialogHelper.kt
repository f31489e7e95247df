/*
 * Supports the field selection dialog in two ways. One function picks grid column counts from
 * screen traits. The other fills a UnitPickerDialog with the field groups of a TrackingInfoPanel,
 * one labelled option list per group, and shows it through the activity.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.dialog2.UnitPickerDialog
import app.geo.BusyIndicator
import app.geo.DialogHelper
import theme.BoolResIds
import theme.Colors
import java.util.ArrayList

object GroupDialogHelper {

    /**
     * Computes the grid spans depending on the device characteristics.
     */
    fun computeGridSpans(ctx: Context): Pair<Int, Int> {
        var spanPortrait: Int
        var spanLandscape: Int
        val res = ctx.resources
        val isTablet = res.getBoolean(BoolResIds.isTablet)
        val isSmallScreen = res.getBoolean(BoolRes.isSmallScreen)
        // Widths of 320 dp or less count as narrow.
        val isSmallWidth = BusyIndicator.getScreenWidthDp(ctx) <= 320f
        // The small-screen flag wins over the width check. The other two branches share portrait
        // values and differ only in phone landscape, 4 versus 5; for example, a phone 320 dp wide
        // that is not flagged small gets (2, 4).
        when {
            isSmallScreen -> {
                spanPortrait = if (isTablet) 5 else 3
                spanLandscape = if (isTablet) 3 else 5
            }
            isSmallWidth -> {
                spanPortrait = if (isTablet) 3 else 2
                spanLandscape = if (isTablet) 3 else 4
            }
            else -> {
                spanPortrait = if (isTablet) 3 else 2
                spanLandscape = if (isTablet) 3 else 5
            }
        }
        // First is the portrait span count, second the landscape one.
        return Pair(spanPortrait, spanLandscape)
    }

    fun showGroupDialog(fa: FragmentActivity, dController: TrackingInfoPanel, usedField: Int, actionCode: Int, forDialog: Boolean = false) {
        val groups = dController.getFieldGroups(fa, true)

        val dlg = UnitPickerDialog()
        val args = Bundle()
        // The title embeds the label of the field being replaced.
        args.putString("title", fa.getString(StringRes.selectFieldTitle, TrackingInfoPanel.getFieldLabel(fa, usedField)))
        args.putInt("action", actionCode)
        if (forDialog) {
            // The group 0 background colour is added only when forDialog is true.
            args.putInt("grp0_bg_colot", ContextCompat.getColor(fa.applicationContext, Colors.group0Background))
        }

        val retData = Intent()
        // usedField is put into returnData so the result carries back which field the choice was
        // made for.
        retData.putExtra("used_field", usedField)
        args.putParcelable("returnData", retData)

        val unitGroups = UnitPickerDialog.UnitGroup()
        for (group in groups) {
            val fields = group.tmFields
            val labels = ArrayList<String>(fields.size)
            val data = ArrayList<UnitPickerDialog.Option>(fields.size)
            // labels and data stay index-aligned, so entry idx in both lists describes the same
            // field: its label and its fieldType.
            for (idx in 0 until fields.size) {
                labels.add(idx, fields[idx].label)
                data.add(idx, UnitPickerDialog.Option(fields[idx].fieldType))
            }
            // One add call per group, in the order getFieldGroups returned them.
            unitGroups.add(group.name, labels, data)
        }
        args.putParcelable("groups", unitGroups)

        // show the dialog
        dlg.arguments = args
        DialogHelper.showDialog(fa, dlg)
    }
}
