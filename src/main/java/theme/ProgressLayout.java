package theme;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class ProgressLayout {
    public static int dialog_progress = com.miberen.mapapp.R.layout.dialog_progress;
}
