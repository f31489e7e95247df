package com.miberen.mapapp;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class ColorIds {
    public static int gridLineColor = com.miberen.mapapp.R.color.gridLineColor;
    public static int liveTrack = com.miberen.mapapp.R.color.liveTrack;
    public static int liveTrackColor = com.miberen.mapapp.R.color.liveTrackColor;
    public static int locationOverlay = com.miberen.mapapp.R.color.locationOverlay;
    public static int popup_background = com.miberen.mapapp.R.color.popup_background;
    public static int route = com.miberen.mapapp.R.color.route;
    public static int routeColor = com.miberen.mapapp.R.color.routeColor;
    public static int track = com.miberen.mapapp.R.color.track;
    public static int trackColor = com.miberen.mapapp.R.color.trackColor;
    public static int trackTint0 = com.miberen.mapapp.R.color.trackTint0;
    public static int trackTint1 = com.miberen.mapapp.R.color.trackTint1;
    public static int trackTint2 = com.miberen.mapapp.R.color.trackTint2;
    public static int trackTint3 = com.miberen.mapapp.R.color.trackTint3;
}
