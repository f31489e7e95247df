package design;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class DesignDimens {
    public static int lineWidth = com.miberen.mapapp.R.dimen.lineWidth;
}
