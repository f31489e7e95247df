package transitions;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class Animations {
    public static int enter = com.miberen.mapapp.R.anim.enter;
    public static int exit = com.miberen.mapapp.R.anim.exit;
}
