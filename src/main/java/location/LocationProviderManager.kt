package location

import android.content.Context

/**
 * Creates the location provider the settings name by its type id (pref location_provider_typeid).
 */
class LocationProviderManager {

    /** The provider of the given type id, or null for a type this build does not have. */
    fun createProvider(ctx: Context, typeId: String): LocationProvider? = when (typeId) {
        TYPE_SYSTEM -> ContextLocationProvider(ctx)
        else -> null
    }

    companion object {
        /** The system's location service (Android's LocationManager). */
        const val TYPE_SYSTEM = "ALocationProviderALM"
    }
}
