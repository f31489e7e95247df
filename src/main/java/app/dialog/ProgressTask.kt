/*
 * Wraps an AsyncTask with a progress dialog and busy indicator: onPreExecute marks the activity
 * busy and shows a dialog fragment tagged "prg_dlg", and onPostExecute removes that fragment by
 * tag and always clears the busy flag. As a cancel listener, it cancels the task with
 * interruption.
 */
package app.dialog

import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import app.geo.BusyIndicator
import app.geo.DialogHelper
import app.geo.Logger
import com.miberen.mapapp.ui.ProgressDialogFragment
import theme.CommonStrings

abstract class ProgressTask<Params, Progress, Result>(
    private val activity: FragmentActivity,
    @StringRes private val messageId: Int,
    private val cancelable: Boolean,
    private val indeterminate: Boolean
) : AsyncTask<Params, Progress, Result>(), DialogInterface.OnCancelListener {

    private var progressDialog: ProgressDialogFragment? = null

    /**
     * Uses the shared loading message; by default the dialog can't be cancelled and shows
     * indeterminate progress.
     */
    constructor(activity: FragmentActivity, cancelable: Boolean = false, indeterminate: Boolean = true)
            : this(activity, CommonStrings.loadingMessage, cancelable, indeterminate)

    protected val progressDialogFragment: ProgressDialogFragment?
        get() = progressDialog

    protected fun getActivity(): FragmentActivity {
        return activity
    }

    private fun getMessageText(): String {
        return getString2(messageId)
    }

    protected fun getString2(@StringRes stringId: Int): String {
        return activity.getString(stringId)
    }

    override fun onCancel(dialog: DialogInterface) {
        cancel(true)
    }

    override fun onPostExecute(result: Result) {
        try {
            // The fragment is found by its tag rather than through progressDialog. Errors from the
            // transaction are only logged, so the finally block still clears the busy flag.
            val frag = activity.supportFragmentManager.findFragmentByTag("prg_dlg")
            if (frag != null) {
                activity.supportFragmentManager.beginTransaction().remove(frag).commit()
            }
        } catch (e: Exception) {
            Logger.logError(e)
        } finally {
            BusyIndicator.setBusy(activity, false)
        }
    }

    override fun onPreExecute() {
        BusyIndicator.setBusy(activity, true)
        val newDialog = ProgressDialogFragment()
        val args = Bundle()
        // The message text and indeterminate flag reach the fragment through its arguments, keyed
        // "msg" and "prg_ind".
        args.putString("msg", getMessageText())
        args.putBoolean("prg_ind", indeterminate)
        newDialog.arguments = args
        newDialog.isCancelable = cancelable
        progressDialog = newDialog
        DialogHelper.showFragment(
            activity, newDialog, "prg_dlg"
        )
    }
}
