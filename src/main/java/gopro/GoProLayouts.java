package gopro;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class GoProLayouts {
    public static int adBanner = com.miberen.mapapp.R.layout.go_pro_ad_banner;
}
