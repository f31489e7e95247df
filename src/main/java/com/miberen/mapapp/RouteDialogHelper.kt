/*
 * Builds route dialogs, buttons and intents. Each dialog is configured only through a Bundle of
 * string keys that its fragment reads. Export goes through ExportDialogFragment with item type 3
 * and an array of route IDs. Name and description editing goes through
 * EnterMultiTextDialogFragment, whose result is tied back to the calling fragment by the request
 * code. Editing the route itself instead launches the main activity with a view intent.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.dialog2.EnterMultiTextDialogFragment
import app.dialog2.ExportDialogFragment
import app.geo.DialogHelper
import sensors.RouteInfo
import theme.CommonStrings
import routing.RouteType

object RouteDialogHelper {

    fun createRouteDialog(ctx: Context, routeInfo: RouteInfo, reqCode: Int, focus: Int = 0): DialogFragment {
        val fragment = EnterMultiTextDialogFragment()

        val args = Bundle()
        args.putInt("action", reqCode)
        args.putString("title", ctx.getString(StringIds2.edit_route))
        // Hints and suggestions are parallel arrays: index 0 is the name and index 1 the
        // description, so both arrays must keep that order.
        args.putStringArray("text.hints", arrayOf(ctx.getString(CommonStrings.name), ctx.getString(CommonStrings.description)))
        args.putStringArray("text.sugs", arrayOf(routeInfo.name, routeInfo.description))
        // A focus of 0 leaves the "focused" key absent rather than storing 0.
        if (focus != 0)
            args.putInt("focused", focus)
        args.putLong("ret.itemId", routeInfo.id)
        fragment.arguments = args
        return fragment
    }

    /**
     * Create a simple label/description style button
     */
    fun createLabelButton(ctx: Context, label: String, parent: ViewGroup?): Button {
        // With attachToRoot false, the parent only supplies layout params, so the caller must add
        // the button to a layout itself.
        val b = LayoutInflater.from(ctx).inflate(routing.R.layout.def_route_text_btn, parent, false) as Button
        b.text = label
        b.contentDescription = label
        return b
    }


    /**
     * Create a button with the specified [RouteType]
     */
    fun createRouteTypeButton(
        ctx: Context,
        routeType: RouteType,
        asTitle: Boolean,
        parent: ViewGroup?
    ): Button {
        val btn =
            LayoutInflater.from(ctx).inflate(routing.R.layout.type_route_btn, parent, false) as Button

        btn.text = ctx.getString(routeType.labelResId)
        btn.contentDescription = ctx.getString(routeType.labelResId)

        // Puts the icon at the start edge (left in LTR, right in RTL) at its intrinsic size.
        btn.setCompoundDrawablesRelativeWithIntrinsicBounds(ctx.getDrawable(routeType.iconResId), null, null, null)

        if (asTitle) {
            btn.setTextAppearance(R.style.TextAppearance_Design_Title)
        }

        return btn
    }

    /**
     * Helper method to show the export dialog for the selected routes.
     */
    fun exportRoutes(activity: FragmentActivity, vararg routeIDs: Long) {
        val dialog = ExportDialogFragment()
        val args = Bundle()
        // exportRoute does not set export_only, so the two export paths configure the dialog
        // differently.
        args.putBoolean("export_only", true)
        // item type of routes
        args.putInt("dbItemType", 3)
        // The vararg is already a LongArray and is passed as is, so a call with no IDs passes an
        // empty array.
        args.putLongArray("dbItemIDs", routeIDs)
        dialog.arguments = args
        DialogHelper.showDialog(activity, dialog)
    }

    fun exportRoute(activity: FragmentActivity, routeId: Long) {
        val dialog = ExportDialogFragment()
        val args = Bundle()
        // item type of routes
        args.putInt("dbItemType", 3)
        // Wraps the single id so the dialog gets the same array shape as exportRoutes.
        args.putLongArray("dbItemIDs", longArrayOf(routeId))
        dialog.arguments = args
        DialogHelper.showDialog(activity, dialog)
    }

    /**
     * Opens the route in the map's route editor.
     */
    fun editRoute(activity: FragmentActivity, routeId: Long) {
        activity.startActivity(Intent(activity, ActivityRegistry.getInstance(activity).mainActivityClass).apply {
            action = Intent.ACTION_VIEW
            // SINGLE_TOP reuses the main activity if it is already on top of the stack and
            // delivers the intent to onNewIntent instead of creating a new instance.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("com.miberen.view.what", "com.miberen.edit.route")
            putExtra("routeIds", longArrayOf(routeId))
        })
    }

    /**
     * Helper method to show the dialog for editing the route name and description
     */
    fun showRouteDialog(fragment: Fragment, routeInfo: RouteInfo, cmdId: Int, focus: Int = 0) {
        // requireContext throws if the fragment is not attached.
        val ctx = fragment.requireContext()
        val dlg = createRouteDialog(ctx, routeInfo, cmdId, focus)
        // The target fragment and cmdId let the dialog send its result back to this fragment under
        // that request code.
        dlg.setTargetFragment(fragment, cmdId)
        DialogHelper.showDialogForFragment(fragment, dlg)
    }
}
