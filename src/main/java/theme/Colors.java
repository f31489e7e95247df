/*
 * Gives static access to the app's color resource ids, one field per color, each copied from the
 * generated resource class when this class is initialised.
 */
package theme;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class Colors {
    /**
     * Each value is a resource id, not a color: resolve it through the resources, for example with
     * Context.getColor, to get the ARGB int to paint with.
     */
    public static int accent = com.miberen.mapapp.R.color.accent;
    public static int arrowOutline = com.miberen.mapapp.R.color.arrowOutline;
    public static int bubbleFill = com.miberen.mapapp.R.color.bubbleFill;
    public static int bubbleStroke = com.miberen.mapapp.R.color.bubbleStroke;
    public static int bubbleText = com.miberen.mapapp.R.color.bubbleText;
    public static int cardBackground = com.miberen.mapapp.R.color.cardBackground;
    public static int circleStroke = com.miberen.mapapp.R.color.circleStroke;
    public static int dotColor = com.miberen.mapapp.R.color.dotColor;
    public static int group0Background = com.miberen.mapapp.R.color.group0Background;
    public static int labelStroke = com.miberen.mapapp.R.color.labelStroke;
    public static int lineColor = com.miberen.mapapp.R.color.lineColor;
    public static int locOverlayColor = com.miberen.mapapp.R.color.locOverlayColor;
    public static int markerText = com.miberen.mapapp.R.color.markerText;
    public static int paletteBorder = com.miberen.mapapp.R.color.paletteBorder;
    public static int primary = com.miberen.mapapp.R.color.primary;
    public static int profileLine = com.miberen.mapapp.R.color.profileLine;
    /**
     * Because this field is named R, a bare R in this class would mean the field itself, so each
     * initialiser spells out the generated resource class in full.
     */
    public static int R = com.miberen.mapapp.R.color.R;
    public static int remainColor = com.miberen.mapapp.R.color.remainColor;
    public static int routeEditColor = com.miberen.mapapp.R.color.routeEditColor;
    public static int S = com.miberen.mapapp.R.color.S;
    public static int scrim = com.miberen.mapapp.R.color.scrim;
    public static int secondary = com.miberen.mapapp.R.color.secondary;
    public static int T = com.miberen.mapapp.R.color.T;
    public static int U = com.miberen.mapapp.R.color.U;
}
