package com.miberen.mapapp

/**
 * A tile as the tile caches track it: its id (in the memory cache and the pending queue) and the
 * key (its URL) it is fetched by.
 */
interface Tile {
    val tileId: String?
    val cacheKey: String?
}
