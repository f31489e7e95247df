package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager

/**
 * A layer's notice (terms of use, coverage, ...) is shown when the layer is first chosen, until
 * the user asks not to see it again; the choice is kept per layer key.
 */
object LayerNoticeHelper {

    private fun prefKey(key: String) = "layer_notice_hidden_$key"

    @JvmStatic
    fun shouldShow(ctx: Context, key: String): Boolean {
        return !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(prefKey(key), false)
    }

    @JvmStatic
    fun show(activity: Activity, layerName: String, notice: String, key: String) {
        AlertDialog.Builder(activity)
            .setTitle(layerName)
            .setMessage(notice)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.basemap_dont_show_again) { _, _ ->
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putBoolean(prefKey(key), true).apply()
            }
            .show()
    }
}
