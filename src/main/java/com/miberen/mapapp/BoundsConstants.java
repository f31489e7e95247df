/*
 * Holds one shared bounding box behind two getters; boundsAlias is set from bounds during static
 * initialization, so both getters return the same instance.
 */
package com.miberen.mapapp;

import sensors.BoundingBox;

public abstract class BoundsConstants {

    private static final BoundingBox bounds = new BoundingBox(28.85, -15.9, 27.8, -17.1);

    public static final BoundingBox getBoundsAlias() {
        return boundsAlias;
    }

    public static final BoundingBox getBounds() {
        return bounds;
    }

    private static final BoundingBox boundsAlias = bounds;
}
