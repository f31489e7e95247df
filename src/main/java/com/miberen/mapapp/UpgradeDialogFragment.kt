package com.miberen.mapapp

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment
import app.geo.Logger

/**
 * Offers the upgrade to the pro version, led by the reason given as "subtitle" if any; with a
 * "market_uri" argument its button opens the store page.
 */
class UpgradeDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val uri = arguments?.let { BundleCompat.getParcelable(it, "market_uri", Uri::class.java) }
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(R.string.upgrade_title)
            .setMessage(listOfNotNull(arguments?.getString("subtitle"), getString(R.string.upgrade_msg)).joinToString("\n\n"))
            .setNegativeButton(android.R.string.cancel, null)
        if (uri != null) {
            builder.setPositiveButton(R.string.upgrade_open_store) { _, _ ->
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                    Logger.report(e)
                }
            }
        }
        return builder.create()
    }
}
