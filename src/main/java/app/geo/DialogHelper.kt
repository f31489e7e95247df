package app.geo

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.dialog2.ConfirmDialog
import com.miberen.mapapp.R

/**
 * Shows and closes dialogs and fragments. A dialog shown for a fragment goes into the fragment's
 * child fragment manager, so the fragment (its parent) gets the dialog's results; one shown for an
 * activity goes into the activity's fragment manager. A fragment that is not a dialog is added
 * over the activity's content and onto the back stack. allowStateLoss commits even after the
 * host saved its state.
 */
object DialogHelper {

    @JvmStatic
    @JvmOverloads
    fun show(fm: FragmentManager, f: Fragment, tag: String? = null, allowStateLoss: Boolean = false) {
        val t = tag ?: f.javaClass.name
        val tx = fm.beginTransaction()
        if (f is DialogFragment) {
            tx.add(f, t)
        } else {
            tx.add(android.R.id.content, f, t).addToBackStack(t)
        }
        if (allowStateLoss) tx.commitAllowingStateLoss() else tx.commit()
    }

    @JvmStatic
    @JvmOverloads
    fun show(activity: FragmentActivity?, f: Fragment, tag: String? = null) {
        // a finishing, destroyed or stopped activity (a delayed hint for a map behind another screen) shows no dialog
        if (activity == null || !ActivityState.isAlive(activity) || activity.supportFragmentManager.isStateSaved) return
        show(activity.supportFragmentManager, f, tag, false)
    }

    @JvmStatic
    fun show(ctx: Context?, f: Fragment) = show(ctx as? FragmentActivity, f, null)

    @JvmStatic
    @JvmOverloads
    fun show(fragment: Fragment, f: Fragment, allowStateLoss: Boolean = false) {
        // a dialog with a target fragment must share the target's manager
        @Suppress("DEPRECATION")
        val fm = if (f is DialogFragment && f.targetFragment == null) fragment.childFragmentManager
        else if (f is DialogFragment) fragment.parentFragmentManager
        else fragment.requireActivity().supportFragmentManager
        show(fm, f, null, allowStateLoss)
    }

    @JvmStatic
    fun show(activity: FragmentActivity, f: Fragment, allowStateLoss: Boolean) =
        show(activity.supportFragmentManager, f, null, allowStateLoss)

    @JvmStatic
    fun showDialog(activity: FragmentActivity?, f: Fragment) = show(activity, f, null)

    @JvmStatic
    fun showDialog(ctx: Context?, f: Fragment) = show(ctx, f)

    @JvmStatic
    fun showDialog(fragment: Fragment, f: Fragment) = show(fragment, f, false)

    @JvmStatic
    fun showDialog(fm: FragmentManager, f: Fragment, allowStateLoss: Boolean = false) = show(fm, f, null, allowStateLoss)

    @JvmStatic
    fun showConfirm(activity: FragmentActivity?, f: Fragment) = show(activity, f, null)

    @JvmStatic
    fun showDialogInActivity(activity: FragmentActivity?, f: Fragment) = show(activity, f, null)

    @JvmStatic
    fun showInActivity(activity: FragmentActivity?, f: Fragment) = show(activity, f, null)

    @JvmStatic
    fun showDialogForFragment(fragment: Fragment, f: Fragment) = show(fragment, f, false)

    @JvmStatic
    fun showDialogFragment(fragment: Fragment, f: Fragment) = show(fragment, f, false)

    @JvmStatic
    fun showFragmentDialog(fragment: Fragment, f: Fragment) = show(fragment, f, false)

    @JvmStatic
    fun showDialogIn(fm: FragmentManager?, f: Fragment) {
        fm ?: return
        show(fm, f, null, false)
    }

    @JvmStatic
    fun showInFragmentManager(fm: FragmentManager, f: Fragment) = show(fm, f, null, false)

    @JvmStatic
    fun showDialogTagged(fm: FragmentManager, f: Fragment, allowStateLoss: Boolean, tag: String?) =
        show(fm, f, tag, allowStateLoss)

    @JvmStatic
    fun addFragment(fm: FragmentManager, f: Fragment, allowStateLoss: Boolean, tag: String?) =
        show(fm, f, tag, allowStateLoss)

    @JvmStatic
    @JvmOverloads
    fun showFragment(activity: FragmentActivity?, f: Fragment, tag: String? = null) = show(activity, f, tag)

    @JvmStatic
    fun showFragment(fragment: Fragment, f: Fragment) = show(fragment, f, false)

    @JvmStatic
    fun showFragment(fm: FragmentManager, f: Fragment, allowStateLoss: Boolean) = show(fm, f, null, allowStateLoss)

    /** Closes a dialog, or takes a shown fragment off its manager. */
    @JvmStatic
    fun dismiss(f: Fragment) {
        if (f is DialogFragment) {
            f.dismissAllowingStateLoss()
        } else if (f.isAdded) {
            f.parentFragmentManager.beginTransaction().remove(f).commitAllowingStateLoss()
        }
    }

    @JvmStatic
    fun dismissDialog(f: Fragment) = dismiss(f)

    @JvmStatic
    fun dismissFragment(f: Fragment) = dismiss(f)

    /** Closes every dialog the activity shows. */
    @JvmStatic
    fun closeDialogs(activity: FragmentActivity) {
        for (f in activity.supportFragmentManager.fragments) {
            if (f is DialogFragment) f.dismissAllowingStateLoss()
        }
    }

    /** A dialog showing a message with a single button. */
    @JvmStatic
    fun createMessageDialog(title: String?, message: String?): ConfirmDialog {
        return ConfirmDialog().apply {
            arguments = Bundle().apply {
                putString("title", title)
                putString("msg", message)
                putBoolean("bt.neg.visible", false)
            }
        }
    }

    /** Shows a text in a dialog. */
    @JvmStatic
    fun showText(activity: FragmentActivity?, text: String) = show(activity, createMessageDialog(null, text), null)

    @JvmStatic
    fun openRestartAppToast(ctx: Context) {
        Toast.makeText(ctx, R.string.restart_app_hint, Toast.LENGTH_LONG).show()
    }
}
