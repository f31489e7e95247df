package ads;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class AdsIds {
    public static int config = com.miberen.mapapp.R.layout.ad_banner;
}
