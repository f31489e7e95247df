/*
 * Collects drawable resource identifiers as public static int fields that other code reads by
 * name. One group holds literal integers fixed in this source. The other copies each value from
 * R.drawable when DrawableIds is first initialized, so later edits to a field affect only that
 * copy. No field is final, so each is read at run time rather than inlined, and any code can
 * reassign one for every later reader.
 */
package com.miberen.mapapp;

/**
 * Abstract and without instance members, so it serves only as a holder for the static fields
 * below.
 */
public abstract class DrawableIds {

	/**
	 * The literal values are not derived from one another or from R. For example, drawableUpperA
	 * is 0x7f080184 while drawableZ, listed much later, is 0x7f080183, and the gaps between
	 * neighbours vary.
	 */
	public static int drawableUpperA = 0x7f080184;
	public static int drawableUpperB = 0x7f080185;
	public static int drawableUpperC = 0x7f080193;
	public static int drawableUpperD = 0x7f080195;
	public static int drawableUpperE = 0x7f0801a2;
	public static int drawableUpperF = 0x7f0801a3;
	public static int drawableUpperG = 0x7f0801a4;
	public static int drawableUpperH = 0x7f0801a5;
	public static int drawableUpperI = 0x7f0801a6;
	public static int drawableUpperJ = 0x7f0801a7;
	public static int drawableUpperK = 0x7f0801a8;
	public static int drawableUpperL = 0x7f0801aa;
	public static int drawableUpperM = 0x7f0801ab;
	public static int drawableUpperN = 0x7f0801ac;
	public static int drawableUpperO = 0x7f0801b3;
	public static int drawableUpperP = 0x7f0801b8;
	public static int drawableUpperQ = 0x7f0801ba;
	public static int drawableUpperR = 0x7f0801bc;
	public static int drawableUpperS = 0x7f0801bd;
	public static int drawableUpperT = 0x7f0801c0;
	public static int drawableUpperU = 0x7f0801c1;
	public static int drawableUpperV = 0x7f0801c4;
	public static int drawableUpperW = 0x7f0801c5;
	public static int drawableUpperX = 0x7f0801c6;
	public static int drawableUpperY = 0x7f0801c8;
	public static int drawableUpperZ = 0x7f0801ca;
	/**
	 * Only drawableA to drawableW have a matching field with a 0 suffix; drawableX, drawableY and
	 * drawableZ have none. The two fields of a pair are unrelated in value: drawableA is
	 * 0x7f080101 but drawableA0 is 0x7f0801cb.
	 */
	public static int drawableA = 0x7f080101;
	/**
	 * The 0-suffixed series continues directly after drawableUpperZ (0x7f0801ca) and rises through
	 * the file, with larger jumps at drawableV0 and drawableW0.
	 */
	public static int drawableA0 = 0x7f0801cb;
	public static int drawableB = 0x7f080108;
	public static int drawableB0 = 0x7f0801cc;
	public static int drawableC = 0x7f080123;
	public static int drawableC0 = 0x7f0801cd;
	public static int drawableD = 0x7f080127;
	public static int drawableD0 = 0x7f0801ce;
	public static int drawableE = 0x7f08012d;
	public static int drawableE0 = 0x7f0801cf;
	public static int drawableF = 0x7f080131;
	public static int drawableF0 = 0x7f0801d3;
	public static int drawableG = 0x7f080138;
	public static int drawableG0 = 0x7f0801d4;
	public static int drawableH = 0x7f080139;
	public static int drawableH0 = 0x7f0801d5;
	public static int drawableI = 0x7f080142;
	public static int drawableI0 = 0x7f0801d7;
	public static int drawableJ = 0x7f080143;
	public static int drawableJ0 = 0x7f0801da;
	public static int drawableK = 0x7f080149;
	public static int drawableK0 = 0x7f0801dd;
	public static int drawableL = 0x7f08014e;
	public static int drawableL0 = 0x7f0801de;
	public static int drawableM = 0x7f080153;
	public static int drawableM0 = 0x7f0801df;
	public static int drawableN = 0x7f080155;
	public static int drawableN0 = 0x7f0801e0;
	public static int drawableO = 0x7f080156;
	public static int drawableO0 = 0x7f0801e1;
	public static int drawableP = 0x7f08015d;
	public static int drawableP0 = 0x7f0801e2;
	public static int drawableQ = 0x7f080163;
	public static int drawableQ0 = 0x7f0801e3;
	public static int drawableR = 0x7f080164;
	public static int drawableR0 = 0x7f0801e4;
	public static int drawableS = 0x7f080165;
	public static int drawableS0 = 0x7f0801e5;
	public static int drawableT = 0x7f080166;
	public static int drawableT0 = 0x7f0801e6;
	public static int drawableU = 0x7f080168;
	public static int drawableU0 = 0x7f0801e8;
	public static int drawableV = 0x7f080169;
	public static int drawableV0 = 0x7f080236;
	public static int drawableW = 0x7f08016a;
	public static int drawableW0 = 0x7f080253;
	public static int drawableX = 0x7f08016c;
	public static int drawableY = 0x7f080181;
	public static int drawableZ = 0x7f080183;

	/**
	 * From here on, the Java field name does not always equal the resource name. altPhotoIcon
	 * reads R.drawable.alt_photo_icon, while ic_add keeps its underscore form, so search for a
	 * resource by the R field on the right.
	 */
	public static int altPhotoIcon = R.drawable.alt_photo_icon;
	/**
	 * createNew and ic_create_new, like folder and ic_folder or sort and ic_sort, copy separately
	 * named R.drawable fields, so swapping one for the other selects a different drawable entry.
	 */
	public static int createNew = R.drawable.create_new;
	public static int drawerItemIcon = R.drawable.drawer_item_icon;
	public static int folder = R.drawable.folder;
	public static int ic_add = R.drawable.ic_add;
	public static int ic_coordinates = R.drawable.ic_coordinates;
	public static int ic_create_new = R.drawable.ic_create_new;
	public static int ic_folder = R.drawable.ic_folder;
	public static int ic_new_folder = R.drawable.ic_new_folder;
	public static int ic_photo = R.drawable.ic_photo;
	public static int ic_route_header = R.drawable.ic_route_header;
	public static int ic_select_fields = R.drawable.ic_select_fields;
	public static int ic_sort = R.drawable.ic_sort;
	public static int icFinish = R.drawable.ic_finish;
	public static int icMenuStop = R.drawable.ic_menu_stop;
	public static int iconCheckable = R.drawable.icon_checkable;
	public static int iconChecked = R.drawable.icon_checked;
	public static int icRedo = R.drawable.ic_redo;
	public static int icRestart = R.drawable.ic_restart;
	public static int icSave = R.drawable.ic_save;
	public static int icStop = R.drawable.ic_stop;
	public static int icStopDisabled = R.drawable.ic_stop_disabled;
	public static int icStopRecording = R.drawable.ic_stop_recording;
	public static int icTogglePause = R.drawable.ic_toggle_pause;
	public static int icUndo = R.drawable.ic_undo;
	public static int markerIcon = R.drawable.marker_icon;
	public static int newRoute = R.drawable.new_route;
	public static int popup_close_bg = R.drawable.popup_close_bg;
	public static int popupMenuIcon = R.drawable.popup_menu_icon;
	public static int selectionMarker = R.drawable.selection_marker;
	public static int sort = R.drawable.sort;
}
