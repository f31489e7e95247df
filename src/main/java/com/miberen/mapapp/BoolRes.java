package com.miberen.mapapp;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class BoolRes {
    public static int dataProtection = com.miberen.mapapp.R.bool.dataProtection;
    public static int inAppTablet = com.miberen.mapapp.R.bool.inAppTablet;
    public static int isSmallScreen = com.miberen.mapapp.R.bool.isSmallScreen;
    public static int showCameraInPicker = com.miberen.mapapp.R.bool.showCameraInPicker;
}
