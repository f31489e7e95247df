package theme;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class CompassDrawView {
    public static int active = com.miberen.mapapp.R.drawable.active;
    public static int inactive = com.miberen.mapapp.R.drawable.inactive;
}
