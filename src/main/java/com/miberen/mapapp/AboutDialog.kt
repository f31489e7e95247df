package com.miberen.mapapp

import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * The "about" dialog of the map menu: the app's name and installed version.
 */
class AboutDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val version = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        return AlertDialog.Builder(ctx)
            .setTitle(R.string.app_name)
            .setMessage(getString(R.string.basemap_about_version, version ?: "?"))
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
