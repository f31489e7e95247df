package app.navigation.overlay

import android.content.Context
import androidx.preference.PreferenceManager
import app.route2.RouteProvider
import com.miberen.mapapp.ActivityRegistry

object RouteProviderLookup {

    /**
     * Looks up the route provider for the given id or returns null.
     */
    fun findProviderById(ctx: Context, id: String) : RouteProvider? {
        ActivityRegistry.getInstance(ctx.applicationContext).routeProviders()?.forEach {
            // The match ignores case, and a null id compares as an empty string.
            if ((it.id ?: "").equals(id, true)) {
                return it
            }
        }
        return null
    }

    /**
     * Returns the route provider stored in the preferences or the first available one.
     * If no one is available null is returned.
     */
    fun findDefaultProvider(ctx: Context): RouteProvider? {
        // Null when the registry returns no providers or an empty list.
        return ActivityRegistry.getInstance(ctx.applicationContext).routeProviders()?.let { providers ->
            if (providers.isNotEmpty()) {
                val prefKey = "routeprovider_id"
                // The stored id is matched ignoring case; no stored id or no match falls back to
                // the first provider.
                PreferenceManager.getDefaultSharedPreferences(ctx).getString(prefKey, null)?.also {
                    providers.forEach { p ->
                        p.id?.also { id ->
                            if (it.equals(id, true)) {
                                return p
                            }
                        }
                    }
                }
                return providers.first()
            }
            null
        }
    }
}
