package h2

/** Small string checks. */
object StringUtils {

    /** True for null, the empty string and strings of whitespace only. */
    @JvmStatic
    fun isBlank(s: CharSequence?): Boolean = s == null || s.isBlank()
}
