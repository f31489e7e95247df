package billing;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class PurchaseStrings {
    public static int price_one_time_suffix = com.miberen.mapapp.R.string.price_one_time_suffix;
    public static int price_subscription_period_suffix = com.miberen.mapapp.R.string.price_subscription_period_suffix;
    public static int type_one_time = com.miberen.mapapp.R.string.type_one_time;
    public static int type_subscription = com.miberen.mapapp.R.string.type_subscription;
    public static int type_subscription_period = com.miberen.mapapp.R.string.type_subscription_period;
}
