package res;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class R {
    public static int name_index = com.miberen.mapapp.R.raw.name_index;
}
