package com.miberen.mapapp;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class TextIds {
    public static int SECONDARY = com.miberen.mapapp.R.string.SECONDARY;
    public static int USER = com.miberen.mapapp.R.string.USER;
}
