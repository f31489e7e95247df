package app.layers;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class LayerGroupLabels {
    public static int PRIMARY = com.miberen.mapapp.R.string.PRIMARY;
}
