/*
 * Exposes the app's dimension resource ids as static int fields, one per dimension, each copied
 * from the generated resource class when this class is initialised; callers resolve them against
 * the current resources to get actual sizes.
 */
package theme;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class Dimens {
    /**
     * Each value is a resource id, not a length: pass it to Resources.getDimension or
     * getDimensionPixelSize, which apply the screen density, before using it as pixels or as a
     * text size.
     */
    public static int arrowSize = com.miberen.mapapp.R.dimen.arrowSize;
    public static int baseLineWidth = com.miberen.mapapp.R.dimen.baseLineWidth;
    public static int bubblePadding = com.miberen.mapapp.R.dimen.bubblePadding;
    public static int bubbleStrokeWidth = com.miberen.mapapp.R.dimen.bubbleStrokeWidth;
    public static int cellSpacing = com.miberen.mapapp.R.dimen.cellSpacing;
    public static int circleStrokeWidth = com.miberen.mapapp.R.dimen.circleStrokeWidth;
    public static int cornerRadius = com.miberen.mapapp.R.dimen.cornerRadius;
    public static int dashLength = com.miberen.mapapp.R.dimen.dashLength;
    public static int defaultPadding = com.miberen.mapapp.R.dimen.defaultPadding;
    public static int defaultTextSize = com.miberen.mapapp.R.dimen.defaultTextSize;
    /**
     * Field names match the resource names exactly, camelCase and snake_case alike, so each
     * field's name is also the name to look up in the dimension resources; a resource renamed or
     * removed there stops this class from compiling.
     */
    public static int dialog_padding = com.miberen.mapapp.R.dimen.dialog_padding;
    public static int dotRadius = com.miberen.mapapp.R.dimen.dotRadius;
    public static int gridLabelLarge = com.miberen.mapapp.R.dimen.gridLabelLarge;
    public static int gridLabelMedium = com.miberen.mapapp.R.dimen.gridLabelMedium;
    public static int gridLabelSmall = com.miberen.mapapp.R.dimen.gridLabelSmall;
    public static int gridMargin = com.miberen.mapapp.R.dimen.gridMargin;
    public static int label_outline_width = com.miberen.mapapp.R.dimen.label_outline_width;
    public static int label_text_size = com.miberen.mapapp.R.dimen.label_text_size;
    public static int labelOffset = com.miberen.mapapp.R.dimen.labelOffset;
    public static int labelRadius = com.miberen.mapapp.R.dimen.labelRadius;
    public static int labelStrokeWidth = com.miberen.mapapp.R.dimen.labelStrokeWidth;
    public static int labelStrokeWidthSelected = com.miberen.mapapp.R.dimen.labelStrokeWidthSelected;
    public static int labelTextSize = com.miberen.mapapp.R.dimen.labelTextSize;
    public static int legendSymbolSize = com.miberen.mapapp.R.dimen.legendSymbolSize;
    public static int lineWidth = com.miberen.mapapp.R.dimen.lineWidth;
    /**
     * The half size is a resource of its own and is read as such; nothing here derives it from
     * markerSize, so changing one leaves the other as it is.
     */
    public static int markerHalfSize = com.miberen.mapapp.R.dimen.markerHalfSize;
    public static int markerSize = com.miberen.mapapp.R.dimen.markerSize;
    public static int minHitWidth = com.miberen.mapapp.R.dimen.minHitWidth;
    public static int padding = com.miberen.mapapp.R.dimen.padding;
    public static int routeEditLineWidth = com.miberen.mapapp.R.dimen.routeEditLineWidth;
    public static int smallGap = com.miberen.mapapp.R.dimen.smallGap;
    public static int strokeOffset = com.miberen.mapapp.R.dimen.strokeOffset;
    public static int strokeWidth = com.miberen.mapapp.R.dimen.strokeWidth;
    public static int textSizeLarge = com.miberen.mapapp.R.dimen.textSizeLarge;
    public static int textSizeNormal = com.miberen.mapapp.R.dimen.textSizeNormal;
    public static int u = com.miberen.mapapp.R.dimen.u;
    public static int wp_marker_size = com.miberen.mapapp.R.dimen.wp_marker_size;
    public static int zoom_controls_padding_right = com.miberen.mapapp.R.dimen.zoom_controls_padding_right;
}
