package com.miberen.mapapp;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class Strings {
    public static int addPoint = com.miberen.mapapp.R.string.addPoint;
    public static int clearRoute = com.miberen.mapapp.R.string.clearRoute;
    public static int deletePoint = com.miberen.mapapp.R.string.deletePoint;
    public static int movePoint = com.miberen.mapapp.R.string.movePoint;
    public static int redo = com.miberen.mapapp.R.string.redo;
    public static int reverseRoute = com.miberen.mapapp.R.string.reverseRoute;
    public static int undo = com.miberen.mapapp.R.string.undo;
}
