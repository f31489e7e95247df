/*
 * Sends HTTP requests for elevations, interpolated paths, routes, layers, waypoints, search,
 * upload and usage stats, and returns the response text or passes parsed JSON to callbacks. Each
 * endpoint URL comes from one of two places: the base URL in the TILE_SERVER_SETTING system
 * property plus a fixed path, or a numbered URL from a ServiceUrlBuilder that is created once.
 * onStandIn moves builder URLs onto that base when the property is set. Every request goes through
 * openConnection, which returns either a plain connection or an HTTPS connection that uses a
 * cached SSLContext trusting the packaged CA certificate. The synchronous calls block and return
 * null after reporting to Logger, while requestAsync does its network work on the IO dispatcher
 * and calls its listeners on Main.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.ConnectivityHelper
import app.geo.CoordinateFormats
import app.geo.ErrorFormatter
import app.geo.Logger
import app.geo.PolylineEncoder
import app.geo.RequestQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import sensors.GeoPoint3
import sensors.Waypoint
import theme.CommonStrings
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Requests to the app's web services. Nothing in here is tied to the UI or an Activity.
 */
object ElevationApi {

    /**
     * Carries either a body or a user-facing error string, never both. fetchResponse sets one of
     * them and requestAsync checks body first.
     */
    private class ServiceResponse(val body: String? = null, val error: String? = null)

    /**
     * Cached by getUrlConfig on first use and built from the release-type integer resource.
     */
    private var urlConfig: ServiceUrlBuilder? = null
    /**
     * Built on the first openSecureConnection call and reused for every later HTTPS connection, so
     * the certificate resource is parsed only once.
     */
    private var sslContext: SSLContext? = null

    private val polylineEncoder: PolylineEncoder by lazy { PolylineEncoder() }

    private val requestQueue: RequestQueue by lazy { RequestQueue() }

    /**
     * Encodes the whole route as one polyline in the "gpoly" form parameter and posts it
     * synchronously. The result is the raw response text, or null on any failure.
     */
    fun interpolatePath(ctx: Context, route: List<GeoPoint3>, distance: Double): String? {

        val baseUrl = System.getProperty(TILE_SERVER_SETTING)?.let { it + "web/json/InterpolatePath" } ?: "https://203.0.113.10:8443/web/json/InterpolatePath"

        return try {
            val params = StringBuilder().apply {
                append("gpoly=")

                val gpoly = polylineEncoder.encode(route)
                // Escapes the encoded polyline so that characters with a meaning in form data
                // cannot split the parameter.
                append(URLEncoder.encode(gpoly, "UTF-8"))
            }.toString()

            postRequest(ctx, baseUrl, params)
        } catch (e: Exception) {
            Logger.report(e)
            null
        }
    }

    /**
     * Writes request as a UTF-8 body and returns the response text only for status 200. Every
     * other status, including other 2xx codes, yields null without a report. The Content-Type and
     * Accept headers are set only when contentType is given.
     */
    fun postRequest(ctx: Context, url: String, request: String, contentType: String? = null): String? {
        var urlConnection: HttpURLConnection? = null

        try {
            urlConnection = openConnection(ctx, url)
            urlConnection.requestMethod = "POST"
            urlConnection.doInput = true
            urlConnection.doOutput = true
            if (contentType != null) {
                urlConnection.setRequestProperty("Content-Type", contentType)
                urlConnection.setRequestProperty("Accept", contentType)
            }

            // send request
            BufferedWriter(OutputStreamWriter(urlConnection.outputStream, "UTF-8")).use {
                it.write(request)
                it.flush()
            }

            // parse result
            when (urlConnection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    // No charset is given, so the reply is decoded with the platform default.
                    return BufferedReader(InputStreamReader(urlConnection.inputStream)).use {
                        it.readText()
                    }
                }
                else -> return null
            }

        } catch (e: Exception) {
            Logger.report(e)
        } finally {
            // Runs on every exit, including the return from inside the when.
            urlConnection?.disconnect()
        }

        return null
    }

    /**
     * Performs a GET and maps failures in two ways. An IOException, which includes an error status
     * that makes inputStream throw, becomes a ServiceResponse carrying the connection_error
     * string. A certificate or key failure is reported and gives null, which requestAsync turns
     * into the same message. Any other exception reaches the caller.
     */
    private fun fetchResponse(ctx: Context, url: String): ServiceResponse? {
        var urlConnection: HttpURLConnection? = null

        try {
            urlConnection = openConnection(ctx, url)
            val body = BufferedReader(InputStreamReader(urlConnection.inputStream)).use {
                it.readText()
            }
            return ServiceResponse(body)
        } catch (e: IOException) {
            return ServiceResponse(error = ctx.getString(CommonStrings.connection_error))
        } catch (e: CertificateException) {
            Logger.report(e)
        } catch (e: NoSuchAlgorithmException) {
            Logger.report(e)
        } catch (e: KeyStoreException) {
            Logger.report(e)
        } catch (e: KeyManagementException) {
            Logger.report(e)
        } finally {
            urlConnection?.disconnect()
        }
        return null
    }

    /**
     * The config is created once and shared.
     */
    private fun getUrlConfig(ctx: Context): ServiceUrlBuilder {
        // When urlConfig is already set, it is returned without taking the lock. Otherwise a new
        // builder is stored under the lock.
        return urlConfig ?: return synchronized(this) {
            urlConfig = ServiceUrlBuilder(ctx.resources.getInteger(R.integer.miberen_release_type))
            urlConfig!!
        }
    }

    private fun buildLocationUrl(ctx: Context, lat: String, lon: String): String {
        val baseUrl = System.getProperty(TILE_SERVER_SETTING)?.let { it + "elevation" } ?: getUrlConfig(ctx).buildUrl(0)

        return StringBuilder(baseUrl)
                .append("?lat=$lat&lon=$lon")
                .toString()
    }

    @Throws(IOException::class, CertificateException::class, NoSuchAlgorithmException::class, KeyStoreException::class, KeyManagementException::class)
    private fun openConnection(ctx: Context, url: String): HttpURLConnection {
        val urlConnection =
                if (ctx.resources.getInteger(R.integer.miberen_release_type) == 3 || isStandIn(url)) {
                    URL(url).openConnection() as HttpURLConnection
                } else {
                    if (url.startsWith("https://tc2")) {
                        URL(url).openConnection() as HttpURLConnection
                    } else {
                        return openSecureConnection(ctx, url)
                    }
                }
        return urlConnection
    }

    @Throws(IOException::class, CertificateException::class, NoSuchAlgorithmException::class, KeyStoreException::class, KeyManagementException::class)
    private fun openSecureConnection(ctx: Context, url: String): HttpURLConnection {
        // The trust setup runs only while sslContext is null. Later calls skip straight to opening
        // the connection.
        if (sslContext == null) {
            val cf = CertificateFactory.getInstance("X.509")

            val caInput = ctx.resources.openRawResource(R.raw.miberen_web_crt)
            val ca = caInput.use {
                cf.generateCertificate(it) as X509Certificate
            }

            // Create a KeyStore containing our trusted CAs
            val keyStoreType = KeyStore.getDefaultType()
            val keyStore = KeyStore.getInstance(keyStoreType).apply {
                // load(null, null) creates an empty store, which must exist before
                // setCertificateEntry can add the single "ca" entry.
                load(null, null)
                setCertificateEntry("ca", ca)
            }

            // Create a TrustManager that trusts the CAs in our KeyStore
            val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
            val tmf = TrustManagerFactory.getInstance(tmfAlgorithm).apply {
                init(keyStore)
            }

            // Create an SSLContext that uses our TrustManager
            sslContext = SSLContext.getInstance("TLS").apply {
                // Null key managers mean no client certificate is offered. A null random source
                // selects the default one.
                init(null, tmf.trustManagers, null)
            }
        }

        // Tell the URLConnection to use a SocketFactory from our SSLContext
        val urlConnection = URL(url).openConnection() as HttpsURLConnection
        urlConnection.sslSocketFactory = sslContext!!.socketFactory

        return urlConnection
    }

    /**
     * Encodes the points as a "latLonCoords" form parameter holding [lat, lon] pairs.
     */
    @Throws(JSONException::class)
    fun buildLatLonCoords(points: List<GeoPoint3>): String {
        // Produces form text without URL-encoding. For example, two points give
        // "latLonCoords=[[47.1,8.5],[47.2,8.6]]", and an empty list gives "latLonCoords=[]".
        val coordArray = JSONArray()
        points.forEach {
            val elePoint = JSONArray()
            elePoint.put(0, it.latitude)
            elePoint.put(1, it.longitude)
            coordArray.put(elePoint)
        }
        return "latLonCoords=${coordArray.toString()}"
    }

    /**
     * Wraps the same [lat, lon] pairs in a JSON object. minDist and dpe are added only when
     * positive, so the 0.0 defaults leave them out; for example, minDist 90.0 adds "minDist"
     * alongside "latLonCoords".
     */
    @Throws(JSONException::class)
    fun buildLatLonJson(points: List<GeoPoint3>, minDist: Double = 0.0, dpe: Double = 0.0): String {
        val jsonRequest = JSONObject()
        val coordArray = JSONArray()
        points.forEach {
            val elePoint = JSONArray()
            elePoint.put(0, it.latitude)
            elePoint.put(1, it.longitude)
            coordArray.put(elePoint)
        }
        jsonRequest.put("latLonCoords", coordArray)
        if (minDist > 0) jsonRequest.put("minDist", minDist)
        if (dpe > 0) jsonRequest.put("dpe", dpe)
        return jsonRequest.toString()
    }

    fun sendUsageStats(ctx: Context, url: String, type: String) {
        if (ctx.resources.getBoolean(R.bool.usage_stats)) {
            val pn = ctx.applicationContext.packageName

            CoroutineScope(Dispatchers.IO).launch {
                withTimeoutOrNull(1000L) {
                    val sb = StringBuilder(onStandIn(getUrlConfig(ctx).buildUrl(8)))
                            .append("url=${URLEncoder.encode(url, "UTF-8")}&type=${URLEncoder.encode(type, "UTF-8")}&app=$pn")

                    requestQueue.request(sb.toString(), 1000, 1000)
                }
            }
        }
    }

    /**
     * Each call launches in a new CoroutineScope that is not tied to any caller lifecycle.
     * fetchResponse runs on IO, and the listeners are then called on Main. Exactly one listener is
     * called: a JSON body without "errorMessage" goes to onResultListener, and an unparsable body,
     * a body with "errorMessage", an error string or a null response all go to onErrorListener
     * with ErrorCode.OTHER.
     */
    fun requestAsync(ctx: Context, url: String, onResultListener: ResultListener, onErrorListener: ErrorCallback) {

        CoroutineScope(Dispatchers.Main).launch {

            val resp = withContext(Dispatchers.IO) {
                fetchResponse(ctx, url)
            }

            if (resp == null) {
                onErrorListener.onError(ErrorCallback.ErrorCode.OTHER, ctx.getString(CommonStrings.connection_error))
            } else {
                val body = resp.body
                val error = resp.error

                if (body != null) {
                    try {
                        val json = JSONObject(body)
                        if (json.has("errorMessage"))
                            onErrorListener.onError(ErrorCallback.ErrorCode.OTHER, json.getString("errorMessage"))
                        else
                            onResultListener.onResult(json)
                    } catch (e: JSONException) {
                        onErrorListener.onError(ErrorCallback.ErrorCode.OTHER, ErrorFormatter.format(e))
                    }
                } else if (error != null) {
                    onErrorListener.onError(ErrorCallback.ErrorCode.OTHER, error)
                }
            }
        }
    }

    fun requestAtLocation(ctx: Context, lat: Double, lon: Double, onResultListener: ResultListener, onErrorListener: ErrorCallback) {
        // Formats the coordinates into the location URL, then fetches asynchronously through
        // requestAsync.
        requestAsync(ctx, formatLocationUrl(ctx, lat, lon), onResultListener, onErrorListener)
    }

    fun requestAtGeoPoint(ctx: Context, geoPoint: GeoPoint3, onResultListener: ResultListener, onErrorListener: ErrorCallback) {
        requestAtLocation(ctx, geoPoint.latitude, geoPoint.longitude, onResultListener, onErrorListener)
    }

    fun postPoints(ctx: Context, points: List<GeoPoint3>): String? {
        return try {
            // When the property is set, "elevations" is appended to it; otherwise builder URL 1 is
            // used.
            val serviceUrl = System.getProperty(TILE_SERVER_SETTING)?.let { it + "elevations" } ?: getUrlConfig(ctx).buildUrl(1)

            // older release types expect the "latLonCoords" form parameter instead of JSON
            val useLatLonCoords = ctx.resources.getInteger(R.integer.miberen_release_type) < 3

            // For example, with release type 2 the body is "latLonCoords=[[...]]" and no content
            // type is sent. With release type 3 or higher it is JSON sent with application/json as
            // both Content-Type and Accept.
            val rawParams = if (useLatLonCoords) buildLatLonCoords(points) else buildLatLonJson(points)

            // The response body text, or null.
            postRequest(ctx, serviceUrl,
                    rawParams, if (useLatLonCoords) null else "application/json")
        } catch (e: Exception) {
            Logger.report(e)
            null
        }
    }

    fun postRouteRequest(ctx: Context, points: List<GeoPoint3>, killObstacles: Boolean): String? {
        return try {
            // killObstacles sets minDist to 90.0; otherwise minDist is left out. dpe is always
            // 0.0, so it never appears in the request.
            val rawParams = buildLatLonJson(points, if (killObstacles) 90.0 else 0.0, 0.0)
            postRequest(ctx, System.getProperty(TILE_SERVER_SETTING)?.let { it + "route" } ?: getUrlConfig(ctx).buildUrl(12), rawParams, "application/json")
        } catch (e: Exception) {
            Logger.report(e)
            null
        }
    }

    // Server errors ----------------------------------------------------------

    /**
     * @return true if the response holds a result whose first entry has no error message
     */
    @Throws(JSONException::class)
    fun isResultOk(jsonResponse: JSONObject?): Boolean {
        // A null response or one without "result" gives false, and an empty result array gives
        // true. Only the first entry is checked for "errorMessage". A "result" value that is not
        // an array, or a first entry that is not an object, throws JSONException.
        if (jsonResponse != null && jsonResponse.has("result")) {
            val jsonArray = jsonResponse.getJSONArray("result")
            if (jsonArray.length() > 0) {
                val error = jsonArray.getJSONObject(0)
                return !(error != null && error.has("errorMessage"))
            }
            return true
        }
        return false
    }

    /**
     * Formats the coordinates and builds the location request URL.
     */
    fun formatLocationUrl(ctx: Context, lat: Double, lon: Double): String {
        // Both coordinates go through the same CoordinateFormat before they reach
        // buildLocationUrl.
        return buildLocationUrl(ctx, CoordinateFormats.CoordinateFormat.format(lat), CoordinateFormats.CoordinateFormat.format(lon))
    }

    @Throws(UnsupportedEncodingException::class)
    fun buildWaypointUrl(ctx: Context, wp: Waypoint): String {
        val loc = wp.location
        val sb = StringBuilder(getUrlConfig(ctx).buildUrl(3))
                .append("?name=").append(URLEncoder.encode(wp.name, "utf-8"))
                .append("&lat=").append(CoordinateFormats.CoordinateFormat.format(loc.latitude))
                .append("&lon=").append(CoordinateFormats.CoordinateFormat.format(loc.longitude))
        return sb.toString()
    }

    /**
     * Builds the request URL for one or more layers.
     */
    fun buildLayerParams(ctx: Context, vararg layerIds: String): String {
        // The first id is joined with "?" and the others with "&", so ids "a" and "b" give
        // "...gts?ld=a&ld=b". The ids are not escaped, and calling with no ids returns the base
        // URL alone.
        val sb =
                StringBuilder(System.getProperty(TILE_SERVER_SETTING)?.let { it + "gts" } ?: getUrlConfig(ctx).buildUrl(5))
        val cnt = layerIds.size
        for (i in 0 until cnt) {
            val ld = layerIds[i]
            sb.append(if (i == 0) "?" else "&")
            sb.append("ld=").append(ld)
        }
        return sb.toString()
    }

    /**
     * Performs a blocking GET and returns the whole body as text. Every exception is reported and
     * turned into null, including the IOException thrown by an error status.
     */
    fun fetchText(ctx: Context, reqUrl: String): String? {
        var urlConnection: HttpURLConnection? = null

        try {
            urlConnection = openConnection(ctx, reqUrl)
            return BufferedReader(InputStreamReader(urlConnection.inputStream)).use {
                it.readText()
            }
        } catch (e: CertificateException) {
            Logger.report(e)
        } catch (e: NoSuchAlgorithmException) {
            Logger.report(e)
        } catch (e: KeyStoreException) {
            Logger.report(e)
        } catch (e: KeyManagementException) {
            Logger.report(e)
        } catch (e: Exception) {
            Logger.report(e)
        } finally {
            urlConnection?.disconnect()
        }
        return null
    }

    fun getSearchUrl(ctx: Context): String? {
        // The builder URL is moved onto the TILE_SERVER_SETTING server when that property is set.
        return onStandIn(getUrlConfig(ctx).buildUrl(10))
    }

    fun getUploadUrl(ctx: Context): String? {
        // Moved onto the TILE_SERVER_SETTING server in the same way as getSearchUrl.
        return onStandIn(getUrlConfig(ctx).buildUrl(11))
    }

    /** [url] with its scheme and host replaced by the server [TILE_SERVER_SETTING] names, if one is set. */
    private fun onStandIn(url: String): String =
        System.getProperty(TILE_SERVER_SETTING)?.let { it + url.substringAfter("://").substringAfter('/', "") } ?: url

    /**
     * The setting that points the tile-server lookup, the layer and WMS server indices, the usage
     * stats, the elevation and the routing requests at another server (a base URL ending in "/").
     */
    const val TILE_SERVER_SETTING = "mapapp.tileserver"

    /**
     * True only when the property is set and url starts with it as a plain text prefix.
     */
    private fun isStandIn(url: String) = System.getProperty(TILE_SERVER_SETTING)?.let { url.startsWith(it) } == true

    fun isNetworkAvailable(ctx: Context): Boolean {
        // Delegates entirely to ConnectivityHelper and makes no request itself.
        return ConnectivityHelper.isOnline(ctx)
    }
}
