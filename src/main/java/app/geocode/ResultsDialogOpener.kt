/*
 * Opens a single-selection UnitPickerDialog whose groups are built from the names in NameIndex.
 * The caller's action code and the positive button label are passed through the dialog's argument
 * bundle under plain string keys.
 */
package app.geocode

import android.content.Intent
import android.location.Location
import android.os.Bundle
import app.dialog2.UnitPickerDialog
import app.geo.DialogHelper
import app.garnetro.NameIndex
import com.miberen.mapapp.BaseMapActivity2
import com.miberen.mapapp.StringIds2

object ResultsDialogOpener {
    fun showResultsDialog(activity: BaseMapActivity2, action: Int, searchLoc: Location?) {
        val ctx = activity.applicationContext

        val groups = UnitPickerDialog.UnitGroup.fromNames(NameIndex.getOrCreate(ctx).names)
        val pickerDlg = UnitPickerDialog()
        val dlgArgs = Bundle()
        dlgArgs.putBoolean("multislct", false)
        dlgArgs.putParcelable("groups", groups)
        dlgArgs.putString("bt.pos.txt", ctx.getString(StringIds2.positiveButtonLabel))
        dlgArgs.putInt("action", action)
        // The search location travels wrapped in an Intent under "returnData" and is left out
        // entirely when null.
        searchLoc?.let {
            val intent = Intent()
            intent.putExtra("searchLoc", it)
            dlgArgs.putParcelable("returnData", intent)
        }

        pickerDlg.arguments = dlgArgs
        DialogHelper.showDialog(activity, pickerDlg)
    }

}
