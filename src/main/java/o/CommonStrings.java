package o;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class CommonStrings {
    public static int distanceFormat = com.miberen.mapapp.R.string.distanceFormat;
    public static int distanceLabel = com.miberen.mapapp.R.string.distanceLabel;
}
