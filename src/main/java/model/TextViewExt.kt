package model

import android.view.View
import android.widget.TextView

/** Shows the text, or hides the view (GONE) when there is none. */
fun TextView.setTextOrHide(text: CharSequence?) {
    if (text.isNullOrEmpty()) {
        visibility = View.GONE
    } else {
        this.text = text
        visibility = View.VISIBLE
    }
}
