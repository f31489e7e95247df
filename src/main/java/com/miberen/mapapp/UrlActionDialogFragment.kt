/*
 * Shows a message from the "msg" argument, or a default one, with an OK button whose action
 * depends on the "piap" argument. When it is set, OK asks a PiapAdsProvider to show a prompt,
 * passing the "no" position if one was given. Otherwise OK shows the rating dialog when it is due,
 * or else opens the factory's URI. Dismissal is forwarded to the activity if it listens for it.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.geo.DialogHelper
import app.geo.Logger
import theme.CommonStrings

/**
 * Dialog showing a message; its positive button either shows a purchase prompt,
 * the rating dialog or opens an URI.
 */
class UrlActionDialogFragment : DialogFragment() {

    /**
     * False unless the arguments contain "piap".
     */
    private var isPiap = false

    private fun onPositiveClicked(act: FragmentActivity, bundle: Bundle?, di: DialogInterface, i: Int) {
        val factory = ActivityRegistry.adsProviderFor(activity)
        if (isPiap) {
            val adsProvider = factory.getAdsProvider(act.application)
            if (bundle != null && bundle.containsKey("no")) {
                val adPos = bundle.getInt("no")
                // Only a PiapAdsProvider shows a prompt; any other provider leaves OK without
                // effect.
                if (adsProvider is PiapAdsProvider) {
                    adsProvider.showPrompt(act, adPos, factory.getPiapUri())
                }
            } else if (adsProvider is PiapAdsProvider) {
                adsProvider.showPrompt(act, factory.getPiapUri())
            }
        } else {
            if (factory.isRatingDue(act)) {
                DialogHelper.showDialog(activity, RatingDialogFragment())
            } else {
                openUri(factory.getPiapUri())
            }
        }
    }

    private fun openUri(uri: Uri) {
        try {
            // Any exception, such as there being no app to view the URI, is logged instead of
            // crashing.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) = run {
        var msg: String? = null
        val bundle = arguments
        if (bundle != null) {
            if (bundle.containsKey("piap")) {
                isPiap = bundle.getBoolean("piap")
            }
            if (bundle.containsKey("msg")) {
                msg = bundle.getString("msg")
            }
        }
        val b = AlertDialog.Builder(activity)
        b.setTitle(StringIds2.url_action_title)
        if (msg != null) b.setMessage(msg)
        else b.setMessage(StringIds2.url_action_msg)
        // Captured when the dialog is built; requireActivity throws if the fragment is not
        // attached.
        val act = requireActivity()
        b.setPositiveButton(CommonStrings.ok) { di, i -> onPositiveClicked(act, bundle, di, i) }
        b.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val act = activity
        // Forwarding lets an activity that implements OnDismissListener react when this dialog
        // closes.
        if (act is DialogInterface.OnDismissListener) {
            act.onDismiss(dialog)
        }
    }

    companion object
}
