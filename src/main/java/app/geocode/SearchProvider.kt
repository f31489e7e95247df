package app.geocode

import android.content.Context
import android.location.Location
import sensors.BoundingBox

/**
 * A source of search results (coordinates, geocoders, the app's own items).
 */
interface SearchProvider {
    /** Providers that are off are skipped by the search. */
    val isEnabled: Boolean

    /** Whether the provider's data is ready to be searched. */
    val isLoaded: Boolean get() = true

    fun getProviderName(ctx: Context): String = javaClass.simpleName

    fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>?

    fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox): List<SearchResult>? =
        search(ctx, searchTerm, mapViewBounds, null)
}
