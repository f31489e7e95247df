/*
 * Each frame passes elapsed time through the interpolator to get a zoom value between start and
 * end, then pushes that value to the map view as a level plus a scale.
 */
package com.miberen.mapapp;

import app.geo.Logger;

/**
 * Zoom animation that splits the animated zoom value into an integer
 * zoom level and a base scale.
 *
 */
public final class ZoomAnimation extends MapAnimation {

	private final double zoomRange;

	public ZoomAnimation(long duration, double fromZoomLevel, double toZoomLevel) {
		super(duration, fromZoomLevel, toZoomLevel);
		this.zoomRange = toZoomLevel - fromZoomLevel;
	}

	@Override
	public void animateFrame(long elapsed) {
		ScreenTileMapView2 mapSurfaceView = getMapView();
		if (mapSurfaceView == null) {
			return;
		}
		// Frames at or after the duration change nothing, so the view keeps the value set by the
		// last earlier frame.
		if (elapsed < getDuration()) {
			float progress = getInterpolator().getInterpolation((float) elapsed / getDurationAsFloat());
			final double targetZoomValue = ((Number) getStartValue()).doubleValue() + (progress * zoomRange);
			final int targetZoomLevel = (int) Math.floor(targetZoomValue);
			// For example, a value of 12.3 gives level 12 and baseScale 1.3, so the scale always
			// lies from 1 up to below 2.
			final float baseScale = (float) (targetZoomValue - (double) targetZoomLevel) + 1.0f;

			if (targetZoomLevel != mapSurfaceView.getZoomLevel()) {
				mapSurfaceView.setZoomLevel(targetZoomLevel);
			}
			mapSurfaceView.setBaseScale(baseScale);
			Logger.i("zoom: " + targetZoomLevel + ", baseScale: " + baseScale);
		}
	}

}
