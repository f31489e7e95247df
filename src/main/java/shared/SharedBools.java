package shared;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class SharedBools {
    public static int fixedScalebar = com.miberen.mapapp.R.bool.fixedScalebar;
}
