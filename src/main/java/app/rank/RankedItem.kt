/*
 * Orders items by sortKey; when two keys compare equal, a primary item sorts before a non-primary
 * one, and compareTo uses this same rule.
 */
package app.rank

abstract class RankedItem : Comparable<RankedItem> {
    abstract val sortKey: SensorView
    abstract val isPrimary: Boolean

    fun compareRank(other: RankedItem): Int {
        val primaryCompare = sortKey.compareTo(other.sortKey)
        if (primaryCompare == 0 && !isPrimary && other.isPrimary) {
            return 1
        }
        if (primaryCompare == 0 && isPrimary && !other.isPrimary) {
            return -1
        }
        return primaryCompare
    }

    override fun compareTo(other: RankedItem): Int = compareRank(other)
}
