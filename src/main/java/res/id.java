package res;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class id {
    public static int a = com.miberen.mapapp.R.id.a;
    public static int b = com.miberen.mapapp.R.id.b;
    public static int j = com.miberen.mapapp.R.id.j;
    public static int u = com.miberen.mapapp.R.id.u;
}
