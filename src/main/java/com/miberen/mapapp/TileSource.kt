package com.miberen.mapapp

/**
 * A source of tile addresses: builds the key (the URL) of each tile, and describes itself. It is
 * a TileSourceInfo whose address is its name (the base URL).
 */
interface TileSource : TileSourceInfo {
    override fun getName(): String
    override fun getDescription(): String?
    fun getSourceType(): String
    override fun getPixelSize(index: Int): Int
    override fun getCount(): Int
    override fun getStatus(index: Int): Int
    override fun buildKey(tileX: Long, tileY: Long, zoom: Int): String
    override fun getAddress(): String = getName()
}
