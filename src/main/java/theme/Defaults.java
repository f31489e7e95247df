package theme;

/**
 * Default values read by name. Not final, so they are not compile-time constants.
 */
public final class Defaults {
    /** No resource: the default of an attribute that names none. */
    public static int NO_VALUE = 0;
}
