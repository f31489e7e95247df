package res;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class Layouts {
    public static int compassView2 = com.miberen.mapapp.R.layout.compass_view2;
    public static int directionView = com.miberen.mapapp.R.layout.direction_view;
    public static int flatCompassView = com.miberen.mapapp.R.layout.flat_compass_view;
    public static int j = com.miberen.mapapp.R.layout.j;
    public static int label = com.miberen.mapapp.R.layout.label;
    public static int labelWithBottomLeftText = com.miberen.mapapp.R.layout.label_with_bottom_left_text;
    public static int multilineLabel = com.miberen.mapapp.R.layout.multiline_label;
    public static int multilineValue = com.miberen.mapapp.R.layout.multiline_value;
    public static int numericCompass = com.miberen.mapapp.R.layout.numeric_compass;
    public static int textLabel = com.miberen.mapapp.R.layout.text_label;
}
