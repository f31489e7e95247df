package com.miberen.mapapp;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class NumberEditViewStyleable {
    public static int[] attrs = com.miberen.mapapp.R.styleable.NumberEditView;
    public static int hint = com.miberen.mapapp.R.styleable.NumberEditView_hint;
    public static int maxVal = com.miberen.mapapp.R.styleable.NumberEditView_maxVal;
    public static int minVal = com.miberen.mapapp.R.styleable.NumberEditView_minVal;
    public static int value = com.miberen.mapapp.R.styleable.NumberEditView_value;
}
