package com.miberen.mapapp;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class Dimensions {
    public static int hitSlop = com.miberen.mapapp.R.dimen.hitSlop;
    public static int labelMaxWidth = com.miberen.mapapp.R.dimen.labelMaxWidth;
}
