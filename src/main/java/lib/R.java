package lib;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class R {

    public static final class anim {
        public static int details_in = com.miberen.mapapp.R.anim.details_in;
        public static int details_out = com.miberen.mapapp.R.anim.details_out;
        public static int panel_in = com.miberen.mapapp.R.anim.panel_in;
        public static int panel_out = com.miberen.mapapp.R.anim.panel_out;
    }

    public static final class bool {
        public static int landscape = com.miberen.mapapp.R.bool.landscape;
    }

    public static final class string {
        public static int route = com.miberen.mapapp.R.string.route;
    }
}
