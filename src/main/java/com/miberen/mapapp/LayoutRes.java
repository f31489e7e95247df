package com.miberen.mapapp;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class LayoutRes {
    public static int animated_map_view_fragment = com.miberen.mapapp.R.layout.animated_map_view_fragment;
    public static int d_with_icon_layouts = com.miberen.mapapp.R.layout.d_with_icon_layouts;
    public static int layersListChild = com.miberen.mapapp.R.layout.layers_list_child;
    public static int layersListGroup = com.miberen.mapapp.R.layout.layers_list_group;
    public static int numberEditView = com.miberen.mapapp.R.layout.number_edit_view;
    public static int tile_cache_info_bing = com.miberen.mapapp.R.layout.tile_cache_info_bing;
    public static int tile_cache_info_esri = com.miberen.mapapp.R.layout.tile_cache_info_esri;
    public static int trackDetail = com.miberen.mapapp.R.layout.track_detail;
    public static int waypointListItem = com.miberen.mapapp.R.layout.waypoint_list_item;
    public static int webView = com.miberen.mapapp.R.layout.web_view;
    public static int x_edittext_entry = com.miberen.mapapp.R.layout.x_edittext_entry;
}
