/*
 * Holds resource identifiers as static int fields: literals in layoutA to layoutI, and copies of R
 * values in the named fields. Not every named field is a layout: img_extensions, layouts and
 * tiling_schemes copy R.array ids, which are read as arrays, not inflated.
 */
package com.miberen.mapapp;

public abstract class LayoutIds {

	public static int layoutA = 0x7f030004;
	public static int layoutB = 0x7f030005;
	public static int layoutC = 0x7f030006;
	public static int layoutD = 0x7f030007;
	public static int layoutE = 0x7f030008;
	public static int layoutF = 0x7f030009;
	public static int layoutG = 0x7f03000d;
	public static int layoutH = 0x7f03001a;
	public static int layoutI = 0x7f030044;

	public static int dlg_wms_server_suggestions = R.layout.dlg_wms_server_suggestions;
	public static int fragment_track_info = R.layout.fragment_track_info;
	public static int img_extensions = R.array.img_extensions;
	public static int layouts = R.array.layouts;
	public static int map_icon_item = R.layout.map_icon_item;
	public static int tiling_schemes = R.array.tiling_schemes;
	public static int wms_server_list_item = R.layout.wms_server_list_item;
	public static int z_lst_exp_lst_view = R.layout.z_lst_exp_lst_view;
}
