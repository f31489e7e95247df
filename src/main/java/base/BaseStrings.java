package base;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class BaseStrings {
    public static int outOfRange = com.miberen.mapapp.R.string.outOfRange;
}
