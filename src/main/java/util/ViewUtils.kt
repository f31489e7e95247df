package util

import android.app.Activity
import android.view.View
import android.view.ViewGroup

/**
 * Shows a view on an activity's screen: a view not yet in a layout is added on top of the
 * activity's content first.
 */
object ViewUtils {

    fun attach(activity: Activity, v: View) {
        if (v.parent == null) {
            val root = activity.findViewById<ViewGroup>(android.R.id.content)
            root.addView(v, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        v.visibility = View.VISIBLE
    }
}
