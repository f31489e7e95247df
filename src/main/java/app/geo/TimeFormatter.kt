package app.geo

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The ISO 8601 times of GPX, KML and TCX files: written in UTC ("2024-05-01T12:30:05Z"), read
 * with or without fractional seconds and with "Z" or a numeric offset.
 */
object TimeFormatter {

    private fun utc(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    fun format(timeMs: Long): String = utc("yyyy-MM-dd'T'HH:mm:ss'Z'").format(Date(timeMs))

    @Throws(ParseException::class)
    fun parse(text: String): Date {
        val m = Regex("""(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(\.\d+)?(Z|[+-]\d{2}:?\d{2})?""").matchEntire(text.trim())
            ?: throw ParseException("not an ISO 8601 time: $text", 0)
        val base = utc("yyyy-MM-dd'T'HH:mm:ss").parse(m.groupValues[1])!!.time
        val millis = m.groupValues[2].let { if (it.isEmpty()) 0L else (("0$it").toDouble() * 1000).toLong() }
        val zone = m.groupValues[3]
        val offsetMs = if (zone.isEmpty() || zone == "Z") 0L else {
            val digits = zone.substring(1).replace(":", "")
            val minutes = digits.substring(0, 2).toInt() * 60 + digits.substring(2, 4).toInt()
            (if (zone[0] == '-') -1 else 1) * minutes * 60_000L
        }
        return Date(base + millis - offsetMs)
    }
}
