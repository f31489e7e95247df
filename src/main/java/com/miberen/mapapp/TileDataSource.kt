package com.miberen.mapapp

/**
 * A source a layer's tiles can be read from directly (e.g. a tile archive) instead of the tile cache.
 */
interface TileDataSource
