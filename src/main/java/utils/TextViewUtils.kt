package utils

import android.view.View
import android.widget.TextView

object TextViewUtils {

    /** Shows [label] in [tv], or hides the view when there is no label. */
    fun setLabel(tv: TextView, label: CharSequence?) {
        if (label.isNullOrBlank()) {
            tv.visibility = View.GONE
        } else {
            tv.text = label
            tv.visibility = View.VISIBLE
        }
    }
}
