package app.route2

import android.content.Context
import app.geo.PolylineEncoder
import com.miberen.mapapp.ElevationApi
import com.miberen.mapapp.R
import org.json.JSONObject
import routing.RouteSearchResult
import routing.RouteType
import sensors.GeoPoint
import sensors.RouteInfo
import sensors.RouteResponse
import java.io.IOException

/**
 * The route service of the app's own web service (ElevationApi.postRouteRequest): one route on foot
 * from start to end, given back as an encoded polyline (result.GPoly) with its length in metres
 * (result.distance). Its time is the length walked at Naismith's 5 km/h.
 */
class WebServiceRouteProvider : RouteProvider {

    override val id: String = "webservice"

    override fun getRouteTypes(ctx: Context): List<RouteType> = listOf(RouteType("foot", R.string.menuWalk, R.drawable.ic_route_header))

    override fun findRoutes(ctx: Context, start: GeoPoint, end: GeoPoint, type: RouteType, maxRoutes: Int): RouteSearchResult {
        val json = JSONObject(ElevationApi.postRouteRequest(ctx, listOf(start, end), false) ?: throw IOException("The route service did not answer"))
        if (!ElevationApi.isResultOk(json)) throw IOException(json.getJSONArray("result").getJSONObject(0).getString("errorMessage"))
        val result = json.getJSONArray("result").getJSONObject(0)
        val points = PolylineEncoder().decode(result.getString("GPoly"))
        val info = RouteInfo(ctx.getString(R.string.route)).apply {
            distance = result.getDouble("distance")
            time = (distance / WALKING_SPEED * 1000).toLong()
        }
        return RouteSearchResult(listOf(RouteResponse(info, points).apply { segments = listOf(points) }))
    }

    companion object {
        /** Metres per second on foot. */
        private const val WALKING_SPEED = 5.0 / 3.6
    }
}
