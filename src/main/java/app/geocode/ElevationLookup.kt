package app.geocode

import android.content.Context
import android.location.Geocoder
import android.os.Handler
import android.os.Looper
import app.geo.Logger
import java.util.Locale
import kotlin.concurrent.thread

/** Names a place from its coordinates (the device's geocoder), off the main thread. */
object ElevationLookup {

    /**
     * Looks up the address of [lat]/[lon] and hands its first line to [callback] on the main
     * thread; null when the geocoder knows none or fails.
     */
    @Suppress("DEPRECATION")
    fun lookupName(ctx: Context, lat: Double, lon: Double, callback: (String?) -> Unit) {
        val appCtx = ctx.applicationContext
        val main = Handler(Looper.getMainLooper())
        thread(name = "name-lookup") {
            val name = try {
                if (Geocoder.isPresent()) {
                    Geocoder(appCtx, Locale.getDefault()).getFromLocation(lat, lon, 1)?.firstOrNull()?.getAddressLine(0)
                } else null
            } catch (e: Exception) {
                Logger.report(e)
                null
            }
            main.post { callback(name) }
        }
    }
}
