package com.miberen.mapapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

/**
 * The app's registry: one per process, holding the variant's configuration ({@link MapAppSpecifics})
 * and handing out what depends on it: the activity classes, billing, licence, ads and consent.
 * Its entry points (resolve, get, getInstance, getConfig, ...) all return the same registry.
 */
public class ActivityRegistry {

    private static volatile ActivityRegistry instance;

    private final Context appContext;
    private final MapAppSpecifics specifics;

    protected ActivityRegistry(Context ctx, MapAppSpecifics specifics) {
        this.appContext = ctx.getApplicationContext();
        this.specifics = specifics;
    }

    public static ActivityRegistry resolve(Context ctx) {
        ActivityRegistry r = instance;
        if (r == null) {
            synchronized (ActivityRegistry.class) {
                r = instance;
                if (r == null) {
                    r = new ActivityRegistry(ctx, createSpecifics(ctx));
                    instance = r;
                }
            }
        }
        return r;
    }

    /**
     * The configuration of the variant this build is: its class is named by the string resource
     * map_app_specifics, so each variant of the app names its own.
     */
    private static MapAppSpecifics createSpecifics(Context ctx) {
        String className = ctx.getString(R.string.map_app_specifics);
        try {
            return (MapAppSpecifics) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("variant configuration " + className + " can't be created", e);
        }
    }

    public static ActivityRegistry get(Context ctx) { return resolve(ctx); }

    public static ActivityRegistry getInstance(Context ctx) { return resolve(ctx); }

    public static ActivityRegistry forContext(Context ctx) { return resolve(ctx); }

    public static ActivityRegistry forActivity(Activity activity) { return resolve(activity); }

    public static ActivityRegistry from(Context ctx) { return resolve(ctx); }

    public static ActivityRegistry getConfig(Context ctx) { return resolve(ctx); }

    public static ActivityRegistry getAdsProviderFactory(Context ctx) { return resolve(ctx); }

    public static ActivityRegistry adsProviderFor(Activity activity) { return resolve(activity); }

    /** Drops the registry; the next call builds a new one. */
    public static void clearInstance() {
        synchronized (ActivityRegistry.class) {
            instance = null;
        }
    }

    /** Puts the given registry in place of the process's one (tests). */
    @VisibleForTesting
    public static void setInstance(ActivityRegistry registry) {
        synchronized (ActivityRegistry.class) {
            instance = registry;
        }
    }

    @VisibleForTesting
    public static ActivityRegistry create(Context ctx, MapAppSpecifics specifics) {
        return new ActivityRegistry(ctx, specifics);
    }

    /** Makes this the registry the process hands out from now on (what get() returns). */
    public void register() { setInstance(this); }

    public MapAppSpecifics getSpecifics() { return specifics; }

    public int getAppVariant() { return specifics.getAppVariant(); }

    /** The screen the start chain opens: the variant's map. */
    public Class<?> getStartActivityClass() { return specifics.getMapActivityClass(); }

    public Class<?> getMapActivityClass() { return specifics.getMapActivityClass(); }

    public Class<?> getMainActivityClass() { return specifics.getMapActivityClass(); }

    public Class<?> getActivityClass() { return specifics.getMapActivityClass(); }

    /** The screen that shows items sent to it with a "com.miberen.view.what" intent: the map. */
    public Class<?> getViewActivity() { return specifics.getMapActivityClass(); }

    public Class<?> viewActivity() { return specifics.getMapActivityClass(); }

    public Class<?> getViewerClass() { return specifics.getMapActivityClass(); }

    /** The store of the tile layers (layers.db); the map screen shuts it down when it finishes. */
    public SQLiteDbCache<app.routes.CacheDownloader> getTileCacheManager(Application application) {
        return app.routes.CacheDownloader.Companion;
    }

    public BillingManager getBillingManager(Application application) {
        return specifics.getBillingManager(application);
    }

    public LicenseHandler getLicenseHandler(Application application) {
        return specifics.getLicenseHandler(application);
    }

    public AdsProvider getAdsProvider(Context ctx) { return specifics.getAdsProvider(ctx); }

    /** The ads of the variant, or null when its provider shows none. */
    @Nullable
    public AdsController getAdManager(Context ctx) {
        AdsProvider provider = specifics.getAdsProvider(ctx);
        return provider instanceof AdsController ? (AdsController) provider : null;
    }

    @Nullable
    public AdsController createAdsController(Context ctx) { return getAdManager(ctx); }

    @Nullable
    public AdsController createAdProvider(Context ctx) { return getAdManager(ctx); }

    /** The ads-consent state, when the user has still to give consent; null when none is required. */
    @Nullable
    public ConsentInformation getConsentInfo(Context ctx) {
        ConsentInformation info = UserMessagingPlatform.getConsentInformation(ctx.getApplicationContext());
        return info.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED ? info : null;
    }

    public Uri getStoreUri() { return specifics.getMarketUri(); }

    @Nullable
    public Class<?> getTileCacheInfoClass(String key) { return specifics.getTileCacheInfoClass(key); }

    public Class<?>[] getTileCacheInfoClasses() { return specifics.getTileCacheInfoClasses(); }

    public Class<?>[] getOverlayClasses() { return specifics.getOverlayClasses(); }

    /** The screen that calculates a route sent to it ("calc_route" with "agPoints"): the map. */
    public Class<?> getRouteActivityClass() { return specifics.getMapActivityClass(); }

    /** The store page of the app on the web, for when the store app can't be opened. */
    @Nullable
    public String getStoreUrl() { return AppStorageHelper.INSTANCE.buildStoreUrl(appContext, true); }

    private final location.LocationProviderManager locationProviderManager = new location.LocationProviderManager();

    public location.LocationProviderManager getLocationProviderManager() { return locationProviderManager; }

    /** The page of the ad-free version the in-app purchase prompts lead to: the app's store page. */
    public Uri getPiapUri() { return specifics.getMarketUri(); }

    /** A rating is due while the user has not rated the app (app_rated, set once the store page opened). */
    public boolean isRatingDue(Context ctx) {
        return !androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("app_rated", false);
    }

    /** Whether the ads need the user's consent before they are requested. */
    public boolean isConsentRequired() {
        AdsController ads = getAdManager(appContext);
        return ads != null && ads.isConsentRequired();
    }

    /** Asks the user for the ads consent; the callback gets whether ads may be requested. */
    public void requestConsent(Activity activity, kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> callback) {
        AdsController ads = getAdManager(appContext);
        if (ads == null) {
            callback.invoke(true);
            return;
        }
        ads.requestConsent(activity, result -> callback.invoke(result.isAllowed()));
    }

    /** The chance (0..1) that a map screen shows an ad banner. */
    public double getAdProbability() { return specifics.getAdProbability(); }

    /** Version of the cities database shipped in the assets; raising it makes the app copy it again. */
    public int citiesDbVersion() { return 1; }

    /** The text of the hint on track recording the map shows while nothing is tracked. */
    public int getHintId() { return R.string.tracking_hint; }

    /** A message for the user that the map screen shows once when it next resumes, then clears. */
    public String pendingMessage;

    /** The variant's extra entries of the map menu; none when null. */
    public java.util.List<?> getMenuExtensions(Context ctx) { return specifics.getMenuExtensions(ctx); }

    /** The variant's items of the given kind (app.items.ItemSource); none when null. */
    @Nullable
    public java.util.Collection<Object> getItems(Enum<?> kind) { return specifics.getItems(kind); }

    /** The screen that opens a found item (the map: it reads the item from its view intent). */
    public Class<?> searchActivity() { return specifics.getMapActivityClass(); }

    /** Ids of the layers switched active in the layer registry. */
    public java.util.Set<Long> getEnabledLayerIds() {
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (app.routes.CacheDownloader.LayerInfo info : app.routes.CacheDownloader.Companion.getInstance(appContext).queryLayers("active=1", null)) {
            ids.add(info.getId());
        }
        return ids;
    }

    /** The variant's own system checks, added after the common ones; none when null. */
    @Nullable
    public java.util.List<MapTask> loadChecks(Application application) { return specifics.getSystemChecks(application); }

    /** The routing services this variant offers, the default one first. */
    public java.util.List<app.route2.RouteProvider> routeProviders() { return specifics.getRouteProviders(); }

    /** New instances of the variant's layer and overlay classes the filter accepts. */
    public java.util.List<Object> findLayers(filters.ProviderFilter filter) {
        java.util.List<Object> layers = new java.util.ArrayList<>();
        java.util.List<Class<?>> classes = new java.util.ArrayList<>(java.util.Arrays.asList(getTileCacheInfoClasses()));
        classes.addAll(java.util.Arrays.asList(getOverlayClasses()));
        for (Class<?> cls : classes) {
            if (!filter.accept(cls)) continue;
            try {
                layers.add(cls.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                app.geo.Logger.reportError(e);
            }
        }
        return layers;
    }

    /** The coordinate systems the coordinate formats project into. */
    public CoordSystemLibrary getCoordSystemLibrary(Context ctx) { return CoordSystemLibrary.getInstance(); }

    /** The srids of the reference systems the settings offer besides WGS84 (coord_ref_values); null when none. */
    @Nullable
    public int[] getRegisteredProjectionIds() {
        String[] values = appContext.getResources().getStringArray(R.array.coord_ref_values);
        int[] ids = new int[values.length];
        int n = 0;
        for (String v : values) {
            int srid = AppStorageHelper.INSTANCE.fromEpsgString(v);
            if (srid > 0 && srid != 4326) ids[n++] = srid;
        }
        return n == 0 ? null : java.util.Arrays.copyOf(ids, n);
    }

    private volatile tilemaps.RequestConfig requestConfig;

    /** The part that takes the tile request settings of the screen shown: this registry. */
    public ActivityRegistry getTileMapProvider(Context ctx) { return this; }

    /** How the map of the screen shown requests its tiles (online/offline, default layer). */
    public void setRequestConfig(tilemapconfig.RequestConfigBuilder builder) { requestConfig = builder.build(); }

    /** The tile request settings last set, null before any. */
    @Nullable
    public tilemaps.RequestConfig getRequestConfig() { return requestConfig; }

    /** Builds the registry anew on its next use, so the variant's configuration is read again. */
    public void refresh() { clearInstance(); }

    /** The variant's extra actions on selected routes; none when null. */
    public java.util.List<Object> loadExtras(Context ctx) { return specifics.getMenuExtensions(ctx); }

    /** The screen that lists the waypoints to pick from; it returns the picked ids as "wps_ids". */
    public Class<?> getWaypointListActivity(Context ctx) { return WaypointListFragmentActivity.class; }

    /** Opens the list of stored tracks. */
    public void openTrackList() {
        appContext.startActivity(new android.content.Intent(appContext, com.miberen.mapapp.lists.TrackListActivity.class)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
