package model

import android.app.Activity
import android.view.View
import android.widget.Toast
import app.dialog2.HintPrefs

/**
 * One-time hints on the map's buttons: the first time, the button's description is shown beside
 * it; after that the hint stays quiet.
 */
object HintHelper {

    fun showHint(activity: Activity, view: View?): Boolean {
        if (view == null || view.id == View.NO_ID) return false
        val key = "view." + activity.resources.getResourceEntryName(view.id)
        val text = view.contentDescription
        if (text.isNullOrEmpty() || HintPrefs.isHintShown(activity, key)) return false
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
        HintPrefs.setHintShown(activity, key)
        return true
    }
}
