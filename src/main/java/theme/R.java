package theme;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class R {

    public static final class id {
        public static int bg_scrim = com.miberen.mapapp.R.id.bg_scrim;
        public static int message = com.miberen.mapapp.R.id.message;
        public static int progressBar = com.miberen.mapapp.R.id.progressBar;
        public static int progressBarHz = com.miberen.mapapp.R.id.progressBarHz;
    }

    public static final class layout {
        public static int frg_progress = com.miberen.mapapp.R.layout.frg_progress;
    }
}
