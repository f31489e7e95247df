package validation;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class R {

    public static final class string {
        public static int error_empty = com.miberen.mapapp.R.string.error_empty;
        public static int error_number = com.miberen.mapapp.R.string.error_number;
        public static int error_range = com.miberen.mapapp.R.string.error_range;
    }
}
