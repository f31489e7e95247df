package common;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class R {

    public static final class string {
        public static int altitude = com.miberen.mapapp.R.string.altitude;
        public static int delete = com.miberen.mapapp.R.string.delete;
        public static int description = com.miberen.mapapp.R.string.description;
        public static int error = com.miberen.mapapp.R.string.error;
        public static int name = com.miberen.mapapp.R.string.name;
        public static int not_available = com.miberen.mapapp.R.string.not_available;
        public static int remove = com.miberen.mapapp.R.string.remove;
    }
}
