package com.miberen.mapapp;

/**
 * Defines the interface of a cache storage.
 *
 */
public interface MapCache {

	/**
	 * Stores a tile under the given key.
	 */
	public void putItem(String key, BitmapTile tile);

	/**
	 * Removes every stored item.
	 */
	public void clear();
}
