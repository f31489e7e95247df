/*
 * Keeps the route search state as LiveData for RouteFragment. initRouteService picks the provider;
 * refresh then publishes its route types and chooses routeType. calculateRoute runs the provider's
 * findRoutes on the IO dispatcher and publishes the result, its size and the selected route
 * through setSelectedIndex. A change of the "routeprovider_id" preference replaces the provider
 * for later requests. Without a provider or a type, refresh and calculateRoute only publish an
 * error.
 */
package app.route

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import app.geo.Logger
import app.navigation.overlay.RouteProviderLookup
import app.route2.RouteProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import routing.RouteSearchResult
import routing.RouteType
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.RouteResponse

class RouteViewModel(app: Application) : AndroidViewModel(app), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * True from a request's start until its answer, if still current, comes in.
     */
    private val loading = MutableLiveData(false)
    val routeState = MutableLiveData<RouteResponse>()
    val routeList = MutableLiveData<List<RouteType>>()
    val routeAlternativesCount = MutableLiveData(0)
    val selectedIndex = MutableLiveData(0)
    val errorMessage = MutableLiveData<String?>()
    val routeServiceReady = MutableLiveData(false)
    val routeRequest = MutableLiveData<RouteSearchResult>()
    /** The way of travel routes are asked for; [refresh] sets the service's first one if none is chosen. */
    var routeType: RouteType? = null

    /**
     * Upper bound on the alternatives asked for in one request.
     */
    private val maxRoutes = 5
    private var provider: RouteProvider? = null
    /** Counts the requests, so the answer of an older one is dropped. */
    private var requestCount = 0

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(app.applicationContext).also {
        // Registering here lets provider changes in preferences reach onSharedPreferenceChanged.
        it.registerOnSharedPreferenceChangeListener(this)
    }

    private var listening = true

    fun initRouteService(ctx: Context) {
        val applicationContext = ctx.applicationContext
        provider = RouteProviderLookup.findDefaultProvider(applicationContext)
        if (provider == null) errorMessage.value = "No Route service"
    }

    /** Publishes the route types of the service; without one, tells that it is missing. */
    fun refresh(ctx: Context) {
        // The Unit result of reportMissingService ends refresh when there is no provider.
        val p = provider ?: return reportMissingService(ctx)
        val types = p.getRouteTypes(ctx.applicationContext)
        // The current type is kept if the service still offers it, else replaced by the first one,
        // or null for an empty list. Example: with types [car, bike] and walk chosen, car becomes
        // the type.
        if (routeType == null || routeType !in types) routeType = types.firstOrNull()
        routeList.value = types
    }

    /**
     * A null index counts as 0.
     */
    private fun getCurrentRoute(): RouteResponse? = routeRequest.value?.getRoute(selectedIndex.value ?: 0)

    /**
     * Asks the service for routes of [routeType] from [startPoint] to [endPoint] in the background.
     * Until the answer is in, the service counts as not ready; then the routes, their count and the
     * selected one (the first) are published, or the error.
     */
    fun calculateRoute(ctx: Context, startPoint: GeoPoint, endPoint: GeoPoint) {
        // Copies are taken so a provider change during the request does not affect it.
        val p = provider
        val type = routeType
        if (p == null || type == null) {
            reportMissingService(ctx)
            return
        }
        val appCtx = ctx.applicationContext
        // Example: requests 1 and 2 are sent. If 1 answers after 2 was sent, requestCount is 2, so
        // answer 1 is dropped and touches no LiveData.
        val request = ++requestCount
        loading.value = true
        routeServiceReady.value = false
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // runCatching turns a thrown exception into a failure result, handled below,
                // instead of ending the coroutine.
                runCatching { p.findRoutes(appCtx, startPoint, endPoint, type, maxRoutes) }
            }
            if (request != requestCount) return@launch
            loading.value = false
            routeServiceReady.value = true
            result.onSuccess { found ->
                errorMessage.value = if (found.routes.isEmpty()) "No route found" else null
                routeRequest.value = found
                routeAlternativesCount.value = found.routes.size
                setSelectedIndex(0)
            }.onFailure {
                Logger.report(it)
                // On failure the previous routeRequest and routeState stay as they are.
                errorMessage.value = it.message ?: it.toString()
            }
        }
    }

    fun reportMissingService(ctx: Context, boundingBox: BoundingBox? = null) {
        routeServiceReady.value = false
        errorMessage.value = "No route service available"
    }

    fun setSelectedIndex(selectedIndex: Int) {
        // The index is set first so getCurrentRoute reads it when routeState is published.
        this.selectedIndex.value = selectedIndex
        routeState.value = getCurrentRoute()
    }

    override fun onCleared() {
        if (listening) {
            PreferenceManager.getDefaultSharedPreferences(getApplication<Application>().applicationContext)
                .unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onCleared()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only the provider id key counts. A missing value keeps the current provider; an unknown
        // id can leave it null, and later requests then report a missing service.
        if (sharedPreferences != null && key != null && key == "routeprovider_id") {
            sharedPreferences.getString(key, null)?.let {
                provider = RouteProviderLookup.findProviderById(getApplication<Application>().applicationContext, it)
            }
        }
    }
}
