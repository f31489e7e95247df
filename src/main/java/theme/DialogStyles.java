package theme;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class DialogStyles {
    public static int DEFAULT = com.miberen.mapapp.R.style.Theme_MapApp_Dialog;
}
