package res;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class TripPopupIds {
    /** The field's own button (LabelView's BaseIds.removeButton) serves as the popup's close button. */
    public static int popupButton = com.miberen.mapapp.R.id.removeButton;
}
