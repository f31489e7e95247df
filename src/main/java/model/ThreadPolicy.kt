package model

import android.content.Context
import android.os.Looper

/**
 * Whether work started from [ctx] should be moved off the current pass: true when called on the
 * main thread, whose pass must not be held up by storage work.
 */
object ThreadPolicy {

    fun useBackgroundThread(ctx: Context): Boolean = Looper.myLooper() == ctx.mainLooper
}
