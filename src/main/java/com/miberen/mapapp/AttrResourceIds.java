package com.miberen.mapapp;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class AttrResourceIds {
    public static int[] SMZoomControls = com.miberen.mapapp.R.styleable.SMZoomControls;
    public static int SMZoomControls_type = com.miberen.mapapp.R.styleable.SMZoomControls_type;
}
