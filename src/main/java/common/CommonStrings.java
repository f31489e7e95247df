package common;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class CommonStrings {
    public static int compass = com.miberen.mapapp.R.string.compass;
    public static int destination = com.miberen.mapapp.R.string.destination;
    public static int down = com.miberen.mapapp.R.string.down;
    public static int groupRoute = com.miberen.mapapp.R.string.groupRoute;
    public static int notAvailable = com.miberen.mapapp.R.string.notAvailable;
    public static int up = com.miberen.mapapp.R.string.up;
}
