/*
 * Each field is set from the R.xml field of the same name when the class loads. Because the fields
 * are public and not final, any code may assign them, and a value can then differ from its R.xml
 * id.
 */
package com.miberen.mapapp;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class PrefXmlRes {
    public static int b = com.miberen.mapapp.R.xml.b;
    public static int coord = com.miberen.mapapp.R.xml.coord;
    public static int e = com.miberen.mapapp.R.xml.e;
    public static int g = com.miberen.mapapp.R.xml.g;
    public static int general = com.miberen.mapapp.R.xml.general;
    public static int i = com.miberen.mapapp.R.xml.i;
    public static int j = com.miberen.mapapp.R.xml.j;
    public static int k = com.miberen.mapapp.R.xml.k;
    public static int l = com.miberen.mapapp.R.xml.l;
    public static int m = com.miberen.mapapp.R.xml.m;
    public static int n = com.miberen.mapapp.R.xml.n;
    /**
     * Names such as prefs and prefs_display match their R.xml names exactly, so renaming a field
     * changes the name it is found under.
     */
    public static int prefs = com.miberen.mapapp.R.xml.prefs;
    public static int prefs_display = com.miberen.mapapp.R.xml.prefs_display;
    public static int prefs_map = com.miberen.mapapp.R.xml.prefs_map;
    public static int prefs_markers = com.miberen.mapapp.R.xml.prefs_markers;
    public static int prefs_other = com.miberen.mapapp.R.xml.prefs_other;
    public static int t = com.miberen.mapapp.R.xml.t;
    public static int u = com.miberen.mapapp.R.xml.u;
    public static int w = com.miberen.mapapp.R.xml.w;
}
