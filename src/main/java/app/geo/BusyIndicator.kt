package app.geo

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

/**
 * Screen helpers around work in progress: while an activity is busy its orientation is locked,
 * so a rotation does not recreate it in the middle of the work.
 */
object BusyIndicator {

    @JvmStatic
    fun lockOrientation(activity: Activity?, lock: Boolean) {
        activity ?: return
        activity.requestedOrientation =
            if (lock) ActivityInfo.SCREEN_ORIENTATION_LOCKED else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    @JvmStatic
    fun setBusy(activity: Activity?, busy: Boolean) = lockOrientation(activity, busy)

    @JvmStatic
    fun refresh(activity: Activity?, busy: Boolean) = lockOrientation(activity, busy)

    /** Keeps the screen on while enabled. */
    @JvmStatic
    fun setEnabled(activity: Activity, keepScreenOn: Boolean) {
        if (keepScreenOn) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @JvmStatic
    fun hideKeyboard(ctx: Context?, view: View?) {
        if (ctx == null || view == null) return
        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun getScreenWidthDp(ctx: Context): Int = ctx.resources.configuration.screenWidthDp

    @JvmStatic
    fun screenWidthDp(ctx: Context): Int = getScreenWidthDp(ctx)
}
