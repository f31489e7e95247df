package com.miberen.mapapp

/**
 * A source of tile addresses: builds the key (the URL) of each tile, and describes itself.
 */
interface TileSource {
    fun getName(): String
    fun getDescription(): String?
    fun getSourceType(): String
    fun getPixelSize(index: Int): Int
    fun getCount(): Int
    fun getStatus(index: Int): Int
    fun buildKey(tileX: Long, tileY: Long, zoom: Int): String
}
