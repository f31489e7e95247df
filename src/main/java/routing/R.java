package routing;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class R {

    public static final class layout {
        public static int def_route_text_btn = com.miberen.mapapp.R.layout.def_route_text_btn;
        public static int type_route_btn = com.miberen.mapapp.R.layout.type_route_btn;
    }
}
