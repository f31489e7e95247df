/*
 * Shows a dialog asking the user to install Google Earth, with a cancel button and an install
 * button. The install button is offered only when the Play Store package is installed, and it
 * opens the Play Store listing through a market URI.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.geo.Logger
import com.miberen.mapapp.AppStorageHelper
import com.miberen.mapapp.StringIds
import theme.CommonStrings

class EarthInstallDialog : DialogFragment() {

    private fun isPlayStoreAvailable(ctx: Context?): Boolean {
        // ctx must be non-null, because the !! throws a NullPointerException otherwise.
        return AppStorageHelper.isPackageInstalled(ctx!!, "com.android.vending")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(StringIds.google_earth_install_msg)
        if (isPlayStoreAvailable(activity)) {
            builder.setPositiveButton(CommonStrings.install) { _, _ ->
                try {
                    val uri = Uri.parse("market://details?id=com.google.earth")
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                    Logger.report(e)
                }
            }
        }
        builder.setNegativeButton(android.R.string.cancel) { di, _ -> di.cancel() }
        return builder.create()
    }
}
