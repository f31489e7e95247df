package app.geo

import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.core.text.HtmlCompat

/** Turns HTML snippets into styled text. */
object HtmlFormatter {

    @JvmStatic
    fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)

    /** Shows [html] styled in [tv], its links tappable; null shows nothing. */
    @JvmStatic
    fun setHtml(tv: TextView, html: String?) {
        tv.text = if (html == null) "" else fromHtml(html)
        tv.movementMethod = LinkMovementMethod.getInstance()
    }
}
