/*
 * Shows a date picker seeded from a millisecond timestamp under "data_ts", or from the current
 * time when that key is absent. It reports the chosen date back to the target fragment through
 * onActivityResult, with RESULT_OK and the new timestamp under the same key. The fragment is its
 * own OnDateSetListener, so onCreateDialog feeds the picker and onDateSet returns its result.
 */
package app.dialog2

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * Date picker dialog box.
 */
class DatePickerFragment: DialogFragment(), DatePickerDialog.OnDateSetListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        var dateInMillis = System.currentTimeMillis()

        val args = arguments
        args?.let { b ->
            if (b.containsKey("data_ts"))
                dateInMillis = b.getLong("data_ts")
        }

        val cal = Calendar.getInstance()
        cal.timeInMillis = dateInMillis
        val year = cal.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed through
        // unchanged; March is 2.
        val month = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DAY_OF_MONTH)

        return DatePickerDialog(requireContext(), this, year, month, day)
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
        // Without a target fragment the picked date is dropped and nothing is reported.
        targetFragment?.let {
            // The calendar starts at the current moment and only year, month and day are replaced,
            // so the returned timestamp keeps the time of day at which the user confirmed.
            val cal = Calendar.getInstance()
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, month)
            cal.set(Calendar.DAY_OF_MONTH, day)

            val data = Intent()
            data.putExtra("data_ts", cal.time.time)
            it.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
        }
    }
}
