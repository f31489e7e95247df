package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.dialog2.EnterMultiTextDialogFragment
import sensors.RouteInfo
import sensors.WaypointItem

/** The dialogs that edit a stored item. */
object ItemEditDialogs {

    /**
     * The dialog editing the name and description of [item]; its result comes back under
     * [actionCode] with the item's id as "ret.itemId".
     */
    fun createEditDialog(ctx: Context, item: WaypointItem, actionCode: Int): DialogFragment =
        EnterMultiTextDialogFragment().apply {
            arguments = Bundle().apply {
                putInt("action", actionCode)
                putLong("ret.itemId", item.id)
                putString("title", ctx.getString(R.string.edit))
                putStringArray("text.hints", arrayOf(ctx.getString(R.string.name), ctx.getString(R.string.description)))
                putStringArray("text.sugs", arrayOf(item.name ?: "", (item as? RouteInfo)?.desc ?: ""))
            }
        }
}
