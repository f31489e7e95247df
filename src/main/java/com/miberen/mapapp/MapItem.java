/*
 * Base type for a map item. Subclasses must supply getStyle, getSource and getId, while the other
 * getters return null, or -1 for both zoom limits, unless overridden.
 */
package com.miberen.mapapp;

import android.graphics.Point;
import sensors.BoundingBox;

public abstract class MapItem {
	
	public abstract BoundingBox getStyle();
	
	public abstract MapSourceFactory.ProviderConfig getSource();
	
	public abstract int getId();
	
	public String getName() {
		return null;
	}
	
	public Point getAnchor() {
		return null;
	}

	public String getSubtitle() {
		return null;
	}

	public String getImageUrl() {
		return null;
	}

	public int getMinZoom() {
		return -1;
	}

	public int getMaxZoom() {
		return -1;
	}
}
