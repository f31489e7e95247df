package theme;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class CommonBools {
    public static int wide = com.miberen.mapapp.R.bool.wide;
}
