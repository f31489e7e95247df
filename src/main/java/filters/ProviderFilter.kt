package filters

import app.geocode.SearchProvider

/**
 * Picks, among the app's layer classes, those that can be searched too (they are search
 * providers), for [com.miberen.mapapp.ActivityRegistry.findLayers].
 */
class ProviderFilter {

    fun accept(layerClass: Class<*>): Boolean = SearchProvider::class.java.isAssignableFrom(layerClass)
}
