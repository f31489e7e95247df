package com.miberen.mapapp;

import sensors.MapEventSource;

/**
 * Interface definition of a base map provider.
 *
 */
public interface MapProvider {

	/**
	 * Returns the holder of the provider's map view.
	 */
	public MapViewHolder getMapView();
	
	/**
	 * Registers the listener that receives map events from this provider.
	 */
	public void setOnMapListener(MapEventSource.Listener l);
}
