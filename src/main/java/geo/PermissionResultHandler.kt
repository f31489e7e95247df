package geo

import androidx.fragment.app.FragmentActivity

/**
 * Hands a granted permission result the activity got on to its fragments: dialogs and sheets ask
 * for permissions through their activity, so the result arrives there.
 */
object PermissionResultHandler {

    @Suppress("DEPRECATION")
    fun onGranted(activity: FragmentActivity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        for (fragment in activity.supportFragmentManager.fragments) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
