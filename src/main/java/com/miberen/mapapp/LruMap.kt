/*
 * An access-ordered tile map capped at maxSize; an insert beyond the cap evicts the least recently
 * used tile and recycles it.
 */
package com.miberen.mapapp

class LruMap(private val maxSize: Int) : LinkedHashMap<String, BitmapTile>(maxSize, 1f, true) {
    @Synchronized
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, BitmapTile>): Boolean {
        val isFull = size > maxSize
        if (isFull) {
            eldest.value?.recycle()
        }
        return isFull
    }
}
