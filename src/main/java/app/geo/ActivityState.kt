package app.geo

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.DisplayMetrics
import androidx.fragment.app.FragmentActivity

/**
 * Whether an activity can still be worked with, and small platform helpers.
 */
object ActivityState {

    /** A context that is no activity counts as alive; an activity while not finishing or destroyed. */
    @JvmStatic
    fun isAlive(ctx: Context?): Boolean {
        if (ctx == null) return false
        if (ctx is Activity) return !ctx.isFinishing && !ctx.isDestroyed
        return true
    }

    @JvmStatic
    fun isActive(ctx: Context?): Boolean = isAlive(ctx)

    @JvmStatic
    fun isValid(ctx: Context?): Boolean = isAlive(ctx)

    @JvmStatic
    fun isDestroyed(activity: Activity?): Boolean = activity == null || activity.isDestroyed

    /** Alive and its state not saved yet, so fragments can still be committed. */
    @JvmStatic
    fun isResumable(activity: Activity?): Boolean =
        isAlive(activity) && !(activity is FragmentActivity && activity.supportFragmentManager.isStateSaved)

    /** The given PendingIntent flags plus FLAG_IMMUTABLE, which Android 12 and later require. */
    @JvmStatic
    fun getPendingIntentFlags(flags: Int): Int = flags or PendingIntent.FLAG_IMMUTABLE

    @JvmStatic
    fun pendingIntentFlags(flags: Int): Int = getPendingIntentFlags(flags)

    /** Apps choose their own locale from Android 7 on (configuration contexts with a locale list). */
    @JvmStatic
    fun supportsCustomLocale(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    @JvmStatic
    fun getDisplaySize(ctx: Context): Point {
        val dm: DisplayMetrics = ctx.resources.displayMetrics
        return Point(dm.widthPixels, dm.heightPixels)
    }

    @JvmStatic
    fun getVibrator(ctx: Context): Vibrator? = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

    /** A short haptic tick. */
    @JvmStatic
    fun vibrate(vibrator: Vibrator?) {
        if (vibrator == null || !vibrator.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(30L, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(30L)
        }
    }
}
