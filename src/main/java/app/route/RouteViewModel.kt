package app.route

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import app.navigation.overlay.RouteProviderLookup
import app.search.RouteSearchResult
import app.search.RouteType
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.RouteInfo
import sensors.RouteResponse

/**
 * Registers itself as a preference listener on construction and unregisters in onCleared.
 */
class RouteViewModel(app: Application) : AndroidViewModel(app), SharedPreferences.OnSharedPreferenceChangeListener {

    private val loading = MutableLiveData(false)
    val routeInfo = MutableLiveData<RouteInfo>()
    val routeState = MutableLiveData<RouteResponse>()
    val routeList = MutableLiveData<List<RouteInfo>>()
    val selectedIndex = MutableLiveData(0)
    val errorMessage = MutableLiveData<String?>()
    val routeServiceReady = MutableLiveData(false)
    val routeRequest = MutableLiveData<RouteSearchResult>()
    var routeOptions: RouteType?
        get() = null
        set(value) {}

    private val maxRoutes = 5

    /**
     * The listener is removed in onCleared, so it stays registered for the ViewModel's whole
     * lifetime.
     */
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(app.applicationContext).also {
        it.registerOnSharedPreferenceChangeListener(this)
    }

    private var listening = true

    fun initRouteService(ctx: Context) {
        val applicationContext = ctx.applicationContext
        RouteProviderLookup.findDefaultProvider(applicationContext)
        errorMessage.value = "No Route service"
    }

    private fun getCurrentRoute(): RouteResponse? = routeRequest.value?.let {
        null
    }

    fun requestRoute(ctx: Context, startPoint: GeoPoint, endPoint: GeoPoint) {
    }

    fun reportMissingService(ctx: Context, boundingBox: BoundingBox? = null) {
        errorMessage.value = "No route service available"
    }

    /**
     * Setting the index also republishes routeState for the current request.
     */
    fun setSelectedIndex(selectedIndex: Int) {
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
        // Only a provider id change triggers a lookup, and a removed value is ignored.
        if (sharedPreferences != null && key != null && key == "routeprovider_id") {
            sharedPreferences.getString(key, null)?.let {
                RouteProviderLookup.findProviderById(getApplication<Application>().applicationContext, it)
            }
        }
    }
}
