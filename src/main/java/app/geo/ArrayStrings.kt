package app.geo

object ArrayStrings {

    /** The items joined by ", ", e.g. ["a", "b"] gives "a, b". */
    fun join(items: Array<out String>): String = items.joinToString(", ")
}
