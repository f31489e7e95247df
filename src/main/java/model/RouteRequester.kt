package model

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.geo.Logger
import app.geo.PolylineEncoder
import com.miberen.mapapp.ElevationApi
import org.json.JSONObject
import sensors.GeoPoint
import kotlin.math.pow

/**
 * Asks the app's web service for a route through the given points (ElevationApi.postRouteRequest)
 * on a background thread. The answer holds the route as an encoded polyline (result.GPoly); once
 * it is in, [routePoints] holds it, [isReady] turns true and the listener is told on the main
 * thread. A newer request makes the answer of an older one be dropped.
 */
class RouteRequester(ctx: Context) {

    interface OnRequestFinishedListener {
        fun onRequestFinished(requester: RouteRequester)
    }

    private val appContext = ctx.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var generation = 0

    @Volatile
    var routePoints: List<GeoPoint> = emptyList()
        private set

    @Volatile
    var isReady = false
        private set

    fun requestRoute(points: List<GeoPoint>, listener: OnRequestFinishedListener) {
        val gen = ++generation
        isReady = false
        val request = ArrayList(points)
        Thread {
            val route = fetchRoute(request)
            mainHandler.post {
                if (gen == generation && route != null) {
                    routePoints = route
                    isReady = true
                    listener.onRequestFinished(this)
                }
            }
        }.start()
    }

    private fun fetchRoute(points: List<GeoPoint>): List<GeoPoint>? {
        if (points.size < 2) return null
        val response = ElevationApi.postRouteRequest(appContext, points, false) ?: return null
        return try {
            val json = JSONObject(response)
            val result = json.optJSONObject("result") ?: json.optJSONArray("result")?.optJSONObject(0)
            val encoded = result?.optString("GPoly").orEmpty()
            if (encoded.isEmpty()) null else PolylineEncoder().decode(encoded)
        } catch (e: Exception) {
            Logger.report(e)
            null
        }
    }

    /** Metres on the ground per screen pixel at [zoomLevel] (256 px Web Mercator tiles) drawn at [baseScale]. */
    fun calculateScale(zoomLevel: Int, baseScale: Float): Float =
        (EARTH_CIRCUMFERENCE / (256.0 * 2.0.pow(zoomLevel)) / baseScale).toFloat()

    companion object {
        private const val EARTH_CIRCUMFERENCE = 40075016.686
    }
}
