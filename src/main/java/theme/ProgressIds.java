package theme;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class ProgressIds {
    public static int progress_bar = com.miberen.mapapp.R.id.progress_bar;
    public static int tv_pgr0 = com.miberen.mapapp.R.id.tv_pgr0;
    public static int tv_pgr1 = com.miberen.mapapp.R.id.tv_pgr1;
    public static int tv_prg = com.miberen.mapapp.R.id.tv_prg;
}
