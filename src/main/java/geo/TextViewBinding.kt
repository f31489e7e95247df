package geo

import android.view.View
import android.widget.TextView

/** Shows [text] in the view, or hides the view when the text is null or blank. */
fun TextView.bindText(text: CharSequence?) {
    if (text.isNullOrBlank()) {
        visibility = View.GONE
    } else {
        this.text = text
        visibility = View.VISIBLE
    }
}
