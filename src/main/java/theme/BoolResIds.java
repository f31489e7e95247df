package theme;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class BoolResIds {
    public static int is_landscape = com.miberen.mapapp.R.bool.is_landscape;
    public static int is_wide_screen = com.miberen.mapapp.R.bool.is_wide_screen;
    public static int isTablet = com.miberen.mapapp.R.bool.isTablet;
    public static int use_default_map_padding = com.miberen.mapapp.R.bool.use_default_map_padding;
    public static int use_grid_layout = com.miberen.mapapp.R.bool.use_grid_layout;
}
