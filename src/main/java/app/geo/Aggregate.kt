package app.geo

/**
 * SQL aggregate functions the stores run over their columns, and the text form in which the stores
 * keep small int arrays (a route instruction's point interval) in one column.
 */
object Aggregate {

    enum class AggregateFunction(val sqlName: String) {
        MIN("MIN"),
        MAX("MAX"),
        COUNT("COUNT"),
        SUM("SUM"),
        AVG("AVG")
    }

    /** Comma separated, e.g. [3, 17] is "3,17". */
    fun encodeIntArray(values: IntArray): String = values.joinToString(",")

    /** The array [encodeIntArray] wrote, or null for a null or empty column. */
    fun decodeIntArray(text: String?): IntArray? {
        if (text.isNullOrBlank()) return null
        return text.split(',').map { it.trim().toInt() }.toIntArray()
    }
}
