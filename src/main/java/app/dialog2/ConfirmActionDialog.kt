/*
 * Builds a battery-optimization alert dialog. The neutral button calls
 * BatteryOptimizationHelper.requestIgnoreBatteryOptimization, and the positive button reports
 * confirmation to the hosting activity; both then dismiss the dialog.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.geo.BatteryOptimizationHelper
import com.miberen.mapapp.StringIds
import res.AppStrings
import theme.CommonStrings

class ConfirmActionDialog : DialogFragment() {

    companion object {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireActivity()
        val builder = AlertDialog.Builder(ctx)
        builder.setMessage(StringIds.battery_optimization_msg)

        // Only the neutral button's label depends on isBatteryPromptEnabled; either label runs the
        // same requestIgnoreBatteryOptimization call.
        val stringResId = if (BatteryOptimizationHelper.isBatteryPromptEnabled(ctx)) {
            StringIds.open_settings
        } else {
            AppStrings.ignore_battery_optimization
        }
        builder.setNeutralButton(stringResId) { _, _ ->
            BatteryOptimizationHelper.requestIgnoreBatteryOptimization(ctx)
            dismiss()
        }

        builder.setPositiveButton(CommonStrings.ok) { _, _ ->
            // request code handed to the hosting activity
            (ctx as? ConfirmDialog.ConfirmListener)?.onConfirmed(23170, null)
            dismiss()
        }

        return builder.create()
    }
}
