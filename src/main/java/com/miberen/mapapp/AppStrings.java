package com.miberen.mapapp;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class AppStrings {
    public static int waypointDefaultName = com.miberen.mapapp.R.string.waypointDefaultName;
    public static int waypointSaved = com.miberen.mapapp.R.string.waypointSaved;
}
