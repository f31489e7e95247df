/*
 * Offers to open the system location settings, with the title and message taken from the arguments
 * or from default strings.
 */
package app.dialog2

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.geo.Logger
import res.AppStrings

/**
 * A simple dialog to open the location settings if needed.
 */
class LocationSettingsDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {

        val adb = AlertDialog.Builder(activity)

        val args = arguments
        // The defaults apply only when there is no arguments bundle; a bundle lacking "title" or
        // "msg" leaves that part empty.
        if (args == null) {
            adb.setTitle(AppStrings.k)
            adb.setMessage(AppStrings.j)
        } else {
            if (args.containsKey("title")) {
                adb.setTitle(args.getString("title"))
            }

            if (args.containsKey("msg")) {
                adb.setMessage(args.getString("msg"))
            }
        }

        // The builder is passed along so a failure can show a toast with its context.
        adb.setPositiveButton(AppStrings.e0) { di, i -> onOpenSettingsClick(this@LocationSettingsDialog, adb, di, i) }

        adb.setNegativeButton(android.R.string.cancel) { di, i -> onCancelClick(di, i) }

        return adb.create()
    }

    companion object {

        private fun onOpenSettingsClick(outer: LocationSettingsDialog, adb: AlertDialog.Builder, di: DialogInterface?, i: Int) {
            try {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                outer.activity?.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(adb.context, e.localizedMessage, Toast.LENGTH_SHORT).show()
                Logger.report(e)
            }
        }

        private fun onCancelClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }
}
