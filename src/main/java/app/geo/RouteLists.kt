package app.geo

/** Cuts the ranked lists of the picker dialogs to their size. */
object RouteLists {

    /** The first [max] items of [items], all of them if there are fewer. */
    fun <T> limit(items: List<T>, max: Int): List<T> = if (items.size <= max) items else ArrayList(items.subList(0, max))

    fun <T> limitTo(items: List<T>, max: Int): List<T> = limit(items, max)
}
