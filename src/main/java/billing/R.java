package billing;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class R {

    public static final class id {
        public static int btnOpenMarket = com.miberen.mapapp.R.id.btnOpenMarket;
        public static int btnRetry = com.miberen.mapapp.R.id.btnRetry;
        public static int checkIcon = com.miberen.mapapp.R.id.checkIcon;
        public static int description = com.miberen.mapapp.R.id.description;
        public static int emptyView = com.miberen.mapapp.R.id.emptyView;
        public static int price = com.miberen.mapapp.R.id.price;
        public static int productIcon = com.miberen.mapapp.R.id.productIcon;
        public static int statusIcon = com.miberen.mapapp.R.id.statusIcon;
        public static int statusLabel = com.miberen.mapapp.R.id.statusLabel;
        public static int subtitle = com.miberen.mapapp.R.id.subtitle;
        public static int title = com.miberen.mapapp.R.id.title;
        public static int tvState = com.miberen.mapapp.R.id.tvState;
        public static int viewFlipper = com.miberen.mapapp.R.id.viewFlipper;
    }

    public static final class layout {
        public static int dialog_purchase = com.miberen.mapapp.R.layout.dialog_purchase;
        public static int item_purchase = com.miberen.mapapp.R.layout.item_purchase;
    }

    public static final class string {
        public static int content_desc_product = com.miberen.mapapp.R.string.content_desc_product;
        public static int content_desc_subscription = com.miberen.mapapp.R.string.content_desc_subscription;
        public static int market_not_available = com.miberen.mapapp.R.string.market_not_available;
        public static int purchased_label = com.miberen.mapapp.R.string.purchased_label;
        public static int purchased_on = com.miberen.mapapp.R.string.purchased_on;
        public static int subscribed_label = com.miberen.mapapp.R.string.subscribed_label;
    }
}
