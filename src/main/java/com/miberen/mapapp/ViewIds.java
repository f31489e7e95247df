package com.miberen.mapapp;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class ViewIds {
    public static int adsContainer = com.miberen.mapapp.R.id.adsContainer;
    public static int btnToggleDark = com.miberen.mapapp.R.id.btnToggleDark;
    public static int fab = com.miberen.mapapp.R.id.fab;
    public static int iv_back = com.miberen.mapapp.R.id.iv_back;
    public static int iv_icon = com.miberen.mapapp.R.id.iv_icon;
    public static int listview = com.miberen.mapapp.R.id.listview;
    public static int map_preview = com.miberen.mapapp.R.id.map_preview;
    public static int tv_abstract = com.miberen.mapapp.R.id.tv_abstract;
    public static int tv_area_and_region = com.miberen.mapapp.R.id.tv_area_and_region;
    public static int tv_crs = com.miberen.mapapp.R.id.tv_crs;
    public static int tv_formats = com.miberen.mapapp.R.id.tv_formats;
    public static int tv_title = com.miberen.mapapp.R.id.tv_title;
    public static int view_switcher = com.miberen.mapapp.R.id.view_switcher;
}
