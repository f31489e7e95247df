package app.geo

import android.content.Context

/**
 * Text of an error for the user: the exception's message, else its class name.
 */
object ErrorFormatter {

    @JvmStatic
    fun format(t: Throwable): String {
        val msg = t.localizedMessage
        return if (msg.isNullOrBlank()) t.javaClass.simpleName else msg
    }

    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun format(t: Throwable, ctx: Context?): String = format(t)

    /** The error's text led by the given title, e.g. "Error: Connection refused". */
    @JvmStatic
    fun format(t: Throwable, title: String): String = "$title: ${format(t)}"

    @JvmStatic
    fun describe(t: Throwable): String = format(t)

    @JvmStatic
    fun getMessage(t: Throwable): String = format(t)

    @JvmStatic
    fun message(t: Throwable): String = format(t)
}
