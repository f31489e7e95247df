package com.miberen.mapapp;

/**
 * Defines methods to be used to access information about a tile source.
 *
 */
public interface TileSourceInfo {

	public String getName();

	/**
	 * The pixel size can differ per zoom level, so pass the level the tile is drawn at.
	 */
	public int getPixelSize(int zoomLevel);

	public String getDescription();

	public String getAddress();

	/**
	 * Builds the lookup key for the tile at column x, row y and zoom z.
	 */
	public String buildKey(long x, long y, int z);

	public int getCount();

	public int getStatus(int value);
}
