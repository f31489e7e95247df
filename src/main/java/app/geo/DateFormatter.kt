package app.geo

import android.content.Context
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * A class for formatting date and time.
 *
 */
class DateFormatter(ctx: Context) {

    private val timeFormat = android.text.format.DateFormat.getTimeFormat(ctx)
    private val dateFormat = android.text.format.DateFormat.getDateFormat(ctx)
    /**
     * Reused by formatDate and formatTime, so one instance must not be shared across threads.
     */
    private val now = Date()

    fun formatDate(time: Long): String {
        now.time = time
        return dateFormat.format(now)
    }

    fun formatTime(time: Long): String {
        now.time = time
        return timeFormat.format(now)
    }

    fun parseDate(dateString: String): Long {
        // Uses the device's short date format and throws ParseException on text it cannot parse.
        return dateFormat.parse(dateString).time
    }

    companion object {
        /**
         * Medium date with short time in the default locale; this shared DateFormat instance is
         * not thread-safe.
         */
        private val dateTimeFormat: DateFormat

        init {
            dateTimeFormat = DateFormat
                .getDateTimeInstance(
                    DateFormat.MEDIUM,
                    DateFormat.SHORT
                )
        }

        /**
         * Format a timestamp given in millisecond as date value.
         */
        fun formatMillis(millis: Long): String {
            return formatDateValue(Date(millis))
        }

        /**
         * Date alone and time alone in the default locale's short styles, for callers without a
         * context.
         */
        fun formatDate(time: Long): String = DateFormat.getDateInstance(DateFormat.SHORT).format(Date(time))

        fun formatTime(time: Long): String = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(time))

        fun formatDateValue(date: Date): String {
            return dateTimeFormat.format(date)
        }

        /**
         * Format the current time into a human readable string.
         */
        fun formatCurrentTime(): String {
            return formatDateTime(System.currentTimeMillis())
        }

        /**
         * Format the given timestamp in milliseconds as "yyyy-MM-dd HH:mm:ss".
         */
        fun formatDateTime(timeMs: Long): String {
            // A new formatter per call uses the default locale and time zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            return sdf.format(Date(timeMs))
        }

        /**
         * Returns the current timestamp as a formatted string.
         */
        fun formatFileStamp(): String {
            val nf: NumberFormat = DecimalFormat("00")
            val cal = Calendar.getInstance()
            // Produces "yyyyMMdd-HHmm" with two-digit fields; MONTH gets +1 because Calendar
            // months start at 0.
            return (cal.get(Calendar.YEAR).toString() + nf.format((cal.get(Calendar.MONTH) + 1).toLong())
                    + nf.format(cal.get(Calendar.DAY_OF_MONTH).toLong()))+"-" + nf.format(cal.get(Calendar.HOUR_OF_DAY).toLong()) + nf.format(cal.get(Calendar.MINUTE).toLong())
        }
    }
}
