package shared;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class AppStrings {
    public static int appName = com.miberen.mapapp.R.string.appName;
}
