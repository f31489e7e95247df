package com.miberen.mapapp

import android.app.Application

/** The tests' application (robolectric.properties): each test starts without the stores and registry an earlier test left in the process. */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        listOf(app.garnetro.NameIndex, app.sync.SyncStore, app.routes.ShapesManager, app.routes.RouteStore, app.routes.CacheDownloader,
            app.routes.TrackDatabase, app.routes.ElevationDataSource, app.routes.SearchManager, app.routes.WaypointDatabase,
            db.ElevationManager, CitiesDatabase, DefaultPrefs).forEach { it.clearInstance() }
        app.routes.CachedMapRepository.clearInstance()
        routes.MeasurementManager.clearInstance()
        ActivityRegistry.clearInstance()
        // the licence check caches a licensed answer for the process
        AppStorageHelper::class.java.getDeclaredField("licensed").apply { isAccessible = true }.setBoolean(null, false)
        app.geo.UnitConverter.setUnitType(1)
        app.geo.UnitConverter.setCompassUnitType(10)
    }
}
