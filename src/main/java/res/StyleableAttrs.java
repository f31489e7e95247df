package res;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class StyleableAttrs {
    public static int[] adjustingTextView = com.miberen.mapapp.R.styleable.AdjustingTextView;
    public static int typicalTextLength = com.miberen.mapapp.R.styleable.AdjustingTextView_typicalTextLength;
}
