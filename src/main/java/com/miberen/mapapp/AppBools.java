package com.miberen.mapapp;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class AppBools {
    public static int showTrackingHint = com.miberen.mapapp.R.bool.showTrackingHint;
}
