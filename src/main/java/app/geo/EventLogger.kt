package app.geo

import android.icu.lang.UScript
import android.icu.text.Transliterator

/** Text helpers for labels and log lines: joining, shortening and transliterating. */
object EventLogger {

    @JvmStatic
    fun join(parts: Array<String>, separator: String): String = parts.joinToString(separator)

    /** [text] cut to [max] characters, the last of them an ellipsis when it was longer. */
    @JvmStatic
    fun truncate(text: String, max: Int): String = if (text.length <= max) text else text.substring(0, max - 1) + "…"

    /**
     * [text] written in the script with the ICU code [script] ("Any-<script>"); where no such
     * transliteration exists, the text itself if [keepText], else an empty string.
     */
    @JvmStatic
    fun transliterate(text: String, script: Int, keepText: Boolean): String =
        try {
            Transliterator.getInstance("Any-" + UScript.getName(script)).transliterate(text)
        } catch (e: IllegalArgumentException) {
            if (keepText) text else ""
        }
}
