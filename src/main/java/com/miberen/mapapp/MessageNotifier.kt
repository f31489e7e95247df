package com.miberen.mapapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.dialog2.ConfirmDialog
import app.geo.DialogHelper

/**
 * The app's new messages are the notifications it has posted and the user has not opened yet.
 * [showNewMessages] (the "view_new_msgs" intent of the map) shows their texts in one dialog and
 * removes them from the status bar.
 */
class MessageNotifier private constructor(private val ctx: Context) {

    companion object {
        fun getInstance(ctx: Context): MessageNotifier = MessageNotifier(ctx)
    }

    /** Returns the number of messages shown. */
    fun showNewMessages(): Int {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val active = nm.activeNotifications
        val texts = active.mapNotNull { sbn ->
            val extras = sbn.notification.extras
            val title = extras.getCharSequence(Notification.EXTRA_TITLE)
            val text = extras.getCharSequence(Notification.EXTRA_TEXT)
            listOfNotNull(title, text).joinToString(": ").takeIf { it.isNotEmpty() }
        }
        if (texts.isEmpty()) return 0
        val activity = ctx as? FragmentActivity
        if (activity != null) {
            val dlg = ConfirmDialog()
            dlg.arguments = Bundle().apply {
                putString("msg", texts.joinToString("\n\n"))
                putBoolean("bt.neg.visible", false)
            }
            DialogHelper.showDialog(activity, dlg)
        }
        active.forEach { nm.cancel(it.tag, it.id) }
        return texts.size
    }
}
