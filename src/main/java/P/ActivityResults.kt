package P

import android.app.Activity
import android.content.Intent
import app.dialog2.DialogResultListener

/**
 * Hands an activity result on to the activity's [DialogResultListener] side.
 */
object ActivityResults {

    /** Returns true when a listener took the result. */
    fun handleResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val listener = activity as? DialogResultListener ?: return false
        listener.onActivityResultPrint(requestCode, resultCode, data)
        return true
    }
}
