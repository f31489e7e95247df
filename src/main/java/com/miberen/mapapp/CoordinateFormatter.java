/*
 * Declares a formatter for coordinates, locations, places and bounding boxes, plus a Defaults
 * helper whose static methods take the formatter as $this, an int mask and a trailing object. Each
 * helper replaces its last string argument with a single space when that argument's mask bit is
 * set, then forwards to the matching interface method. A non-null trailing object makes the helper
 * throw UnsupportedOperationException instead of forwarding.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.location.Location;

import sensors.BoundingBox;
import sensors.GeoPoint3;

/**
 *  Formats coordinates as strings.
 */
public interface CoordinateFormatter {

    /**
     * Converts the coordinate given in 'lat' and 'lon' into a string.
     *
     * @param lat   Latitude
     * @param lon   Longitude
     * @param delim Delimiter between lat and lon.
     */
    String formatCoordinates(double lat, double lon, String delim);

    String formatCoordinatesWithType(Context ctx, double lat, double lon, String delim);

    String formatLocation(Location l, String formatNullLocationDefaultValue);

    String formatLocationWithType(Context ctx, Location l, String formatNullLocationDefaultValue);

    String formatPlace(GeoPoint3 pos, String delim);

    String formatPlaceWithType(Context ctx, GeoPoint3 pos, String delim);

    String getUnitLabel(Context ctx);

    String formatBounds(BoundingBox boundingBox, String delim);

    /**
     * Calls with default arguments; a set bit in the mask replaces that argument with a single space.
     */
    public abstract class Defaults {

        /**
         * Mask bits follow the value parameters in order (1 for lat, 2 for lon, 4 for delim), so
         * only bit 4 matters here. For example, mask 4 with delim "," forwards " ", while mask 3
         * forwards "," unchanged.
         */
        public static String formatCoordinatesDefault(CoordinateFormatter $this, double lat, double lon, String delim, int i, Object o) {
            // The trailing object must be null, because any other value aborts before the mask is
            // read.
            if(o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            } else {
                if((i & 4) != 0) {
                    delim = " ";
                }

                return $this.formatCoordinates(lat, lon, delim);
            }
        }

        /**
         * Here delim is the second parameter, so its bit is 2, and any other set bits are ignored.
         */
        public static String formatBoundsDefault(CoordinateFormatter $this, BoundingBox boundingBox, String delim, int i, Object o) {
            if(o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            } else {
                if((i & 2) != 0) {
                    delim = " ";
                }

                return $this.formatBounds(boundingBox, delim);
            }
        }

        /**
         * pos and delim are the first and second parameters, so bit 2 again selects delim.
         */
        public static String formatPlaceDefault(CoordinateFormatter $this, GeoPoint3 pos, String delim, int i, Object o) {
            if(o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            } else {
                if((i & 2) != 0) {
                    delim = " ";
                }

                return $this.formatPlace(pos, delim);
            }
        }

        /**
         * Bit 2 replaces formatNullLocationDefaultValue with a space. With mask 0, the caller's
         * value, null included, is passed on unchanged.
         */
        public static String formatLocationDefault(CoordinateFormatter $this, Location l, String formatNullLocationDefaultValue, int i, Object o) {
            if(o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            } else {
                if((i & 2) != 0) {
                    formatNullLocationDefaultValue = " ";
                }

                return $this.formatLocation(l, formatNullLocationDefaultValue);
            }
        }

        /**
         * The leading Context shifts delim to the fourth position, so its bit is 8, and mask 4
         * here leaves delim untouched.
         */
        public static String formatCoordinatesWithTypeDefault(CoordinateFormatter $this, Context ctx, double lat, double lon, String delim, int i, Object o) {
            if(o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toStringWithType");
            } else {
                if((i & 8) != 0) {
                    delim = " ";
                }

                return $this.formatCoordinatesWithType(ctx, lat, lon, delim);
            }
        }

        /**
         * With ctx first and pos second, delim is third and its bit is 4.
         */
        public static String formatPlaceWithTypeDefault(CoordinateFormatter $this, Context ctx, GeoPoint3 pos, String delim, int i, Object o) {
            if(o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toStringWithType");
            } else {
                if((i & 4) != 0) {
                    delim = " ";
                }

                return $this.formatPlaceWithType(ctx, pos, delim);
            }
        }

        /**
         * Bit 4 covers the third parameter, formatNullLocationDefaultValue, which follows ctx and
         * l.
         */
        public static String formatLocationWithTypeDefault(CoordinateFormatter $this, Context ctx, Location l, String formatNullLocationDefaultValue, int i, Object o) {
            if(o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toStringWithType");
            } else {
                if((i & 4) != 0) {
                    formatNullLocationDefaultValue = " ";
                }

                return $this.formatLocationWithType(ctx, l, formatNullLocationDefaultValue);
            }
        }
    }
}
