/*
 * Gives other code named static int fields for resource identifiers. The first group holds literal
 * integers written into this source. The second copies each value from the generated R.dimen class
 * once, when DimenIds is first initialized. No field is final, so none is a compile-time constant,
 * and none can serve as a switch case label. Any code may reassign one, and every later reader
 * then sees the new value.
 */
package com.miberen.mapapp;

/**
 * Abstract with only static members, so it is not instantiated directly and every access goes
 * through the class name.
 */
public abstract class DimenIds {

	/**
	 * These literals are not read from R, so regenerating resources leaves them unchanged. Their
	 * values do not follow the names: dimenUpperE is 0x7f0700e8 but dimenUpperF is 0x7f07036e, and
	 * dimenZ is below dimenUpperA. No field can be computed from a neighbour by adding an offset.
	 */
	public static int dimenUpperA = 0x7f0700e4;
	public static int dimenUpperB = 0x7f0700e5;
	public static int dimenUpperC = 0x7f0700e6;
	public static int dimenUpperD = 0x7f0700e7;
	public static int dimenUpperE = 0x7f0700e8;
	public static int dimenUpperF = 0x7f07036e;
	public static int dimenUpperG = 0x7f07036f;
	public static int dimenUpperH = 0x7f070370;
	public static int dimenUpperI = 0x7f070371;
	public static int dimenUpperJ = 0x7f07037d;
	public static int dimenUpperK = 0x7f07037e;
	public static int dimenUpperL = 0x7f07037f;
	public static int dimenUpperM = 0x7f070380;
	public static int dimenUpperN = 0x7f070381;
	public static int dimenUpperO = 0x7f070386;
	public static int dimenUpperP = 0x7f07038b;
	public static int dimenUpperQ = 0x7f07038f;
	public static int dimenUpperR = 0x7f070398;
	public static int dimenUpperS = 0x7f070399;
	public static int dimenUpperT = 0x7f07039a;
	public static int dimenUpperU = 0x7f07039c;
	public static int dimenUpperV = 0x7f07039d;
	public static int dimenUpperW = 0x7f07039e;
	public static int dimenUpperX = 0x7f07039f;
	public static int dimenUpperY = 0x7f0703a0;
	public static int dimenUpperZ = 0x7f0703a1;
	/**
	 * The lowercase series starts well below the uppercase one, and its values are not consecutive
	 * either, since dimenE to dimenF skips one value.
	 */
	public static int dimenA = 0x7f070093;
	/**
	 * dimenA0 holds the largest value among these literals, one above dimenUpperZ, even though it
	 * is listed between dimenA and dimenB.
	 */
	public static int dimenA0 = 0x7f0703a2;
	public static int dimenB = 0x7f070094;
	public static int dimenC = 0x7f070095;
	public static int dimenD = 0x7f070096;
	public static int dimenE = 0x7f070097;
	public static int dimenF = 0x7f070099;
	public static int dimenG = 0x7f07009b;
	public static int dimenH = 0x7f07009c;
	public static int dimenI = 0x7f07009e;
	public static int dimenJ = 0x7f07009f;
	public static int dimenK = 0x7f0700a1;
	public static int dimenL = 0x7f0700a2;
	public static int dimenM = 0x7f0700a3;
	public static int dimenN = 0x7f0700a4;
	public static int dimenO = 0x7f0700a5;
	public static int dimenP = 0x7f0700a6;
	public static int dimenQ = 0x7f0700a7;
	public static int dimenR = 0x7f0700a8;
	public static int dimenS = 0x7f0700a9;
	public static int dimenT = 0x7f0700ac;
	public static int dimenU = 0x7f0700ad;
	public static int dimenV = 0x7f0700ae;
	public static int dimenW = 0x7f0700af;
	public static int dimenX = 0x7f0700b0;
	public static int dimenY = 0x7f0700cf;
	public static int dimenZ = 0x7f0700e3;

	/**
	 * Each field below holds a resource id, not a pixel size, and turning it into a size needs a
	 * Resources lookup. Reassigning one of these fields changes only this copy, never R.dimen
	 * itself.
	 */
	public static int axisLabelTextSize = R.dimen.axisLabelTextSize;
	public static int bboxHandleSize = R.dimen.bboxHandleSize;
	public static int borderStrokeWidth = R.dimen.borderStrokeWidth;
	/**
	 * default_peek_height and peek_height_default further down copy two separately named R.dimen
	 * fields, so this class does not treat them as aliases.
	 */
	public static int default_peek_height = R.dimen.default_peek_height;
	public static int defaultStrokeWidth = R.dimen.defaultStrokeWidth;
	public static int distanceLabelOffset = R.dimen.distanceLabelOffset;
	public static int distanceLineWidth = R.dimen.distanceLineWidth;
	public static int distanceTextSize = R.dimen.distanceTextSize;
	public static int dotRadius = R.dimen.dotRadius;
	public static int gridLineWidthNormal = R.dimen.gridLineWidthNormal;
	public static int gridLineWidthWide = R.dimen.gridLineWidthWide;
	public static int l = R.dimen.l;
	public static int labelGap = R.dimen.labelGap;
	public static int liveTrackLineWidth = R.dimen.liveTrackLineWidth;
	public static int liveTrackLineWidthMax = R.dimen.liveTrackLineWidthMax;
	public static int liveTrackLineWidthMin = R.dimen.liveTrackLineWidthMin;
	public static int locOverlayLineWidth = R.dimen.locOverlayLineWidth;
	public static int locOverlayLineWidthMax = R.dimen.locOverlayLineWidthMax;
	public static int locOverlayLineWidthMin = R.dimen.locOverlayLineWidthMin;
	public static int map_padding_default = R.dimen.map_padding_default;
	public static int map_padding_reduced = R.dimen.map_padding_reduced;
	public static int map_padding_unit = R.dimen.map_padding_unit;
	public static int markerLabelOffset = R.dimen.markerLabelOffset;
	public static int overlayRadius = R.dimen.overlayRadius;
	public static int peek_height_default = R.dimen.peek_height_default;
	public static int peek_margin = R.dimen.peek_margin;
	public static int peek_padding = R.dimen.peek_padding;
	public static int profileStrokeWidth = R.dimen.profileStrokeWidth;
	public static int routeLineWidth = R.dimen.routeLineWidth;
	public static int routeLineWidthMax = R.dimen.routeLineWidthMax;
	public static int routeLineWidthMin = R.dimen.routeLineWidthMin;
	public static int s = R.dimen.s;
	public static int selectionStrokeWidth = R.dimen.selectionStrokeWidth;
	public static int spotPadding = R.dimen.spotPadding;
	public static int spotSize = R.dimen.spotSize;
	public static int spotTopOffset = R.dimen.spotTopOffset;
	public static int strokeWidth = R.dimen.strokeWidth;
	public static int textSizeSmall = R.dimen.textSizeSmall;
	public static int trackLineWidth = R.dimen.trackLineWidth;
	public static int trackLineWidthMax = R.dimen.trackLineWidthMax;
	public static int trackLineWidthMin = R.dimen.trackLineWidthMin;
	public static int wp_info_panel_width = R.dimen.wp_info_panel_width;
}
