/*
 * Builds plain Location objects from coordinates and resolves the current location through the
 * provider type stored in the default shared preferences.
 */
package app.geo

import android.content.Context
import android.location.Location
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ActivityRegistry
import location.ContextLocationProvider
import sensors.GeoPoint3

object LocationUtil {

    fun createLocation(lat: Double, lon: Double): Location {
        // The provider name is left empty and only latitude and longitude are set, so every other
        // Location field keeps its default.
        val l = Location("")
        l.latitude = lat
        l.longitude = lon
        return l
    }

    fun fromGeoPoint(gp: GeoPoint3): Location = createLocation(gp.latitude, gp.longitude)

    /**
     * Uses own App's providers to return current location.
     *
     * @param ctx Context
     * @return location or null if not available.
     */
    fun getCurrentLocation(ctx: Context): Location? {
        val appCtx = ctx.applicationContext ?: return null

        val prefsTypeId = PreferenceManager.getDefaultSharedPreferences(ctx).getString(
            "location_provider_typeid", "ALocationProviderALM"
        ) ?: "ALocationProviderALM"

        // The default type id, also used when the preference is missing or stored as null, goes
        // straight to ContextLocationProvider without consulting the registry.
        return if (prefsTypeId == "ALocationProviderALM") {
            ContextLocationProvider(appCtx).getLocation(appCtx)
        } else {
            val providerFactory = ActivityRegistry.getInstance(appCtx).getLocationProviderManager()
            // A type id for which createProvider returns null falls back to the same
            // ContextLocationProvider.
            val provider = providerFactory.createProvider(appCtx, prefsTypeId) ?: ContextLocationProvider(appCtx)
            provider.getLocation(appCtx)
        }
    }

}
