package geocoding

import android.content.Context
import app.geocode.NominatimReverseGeocoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Looks up the address of a place (Nominatim reverse geocoding) off the main thread and hands it
 * to the callback on the main thread: null when none was found or the service failed.
 */
object AddressLookup {

    fun lookup(ctx: Context, lat: Double, lon: Double, callback: (address: String?) -> Unit) {
        val appCtx = ctx.applicationContext
        CoroutineScope(Dispatchers.Main).launch {
            val address = withContext(Dispatchers.IO) { NominatimReverseGeocoder(appCtx).reverseGeocode(lat, lon) }
            callback(address)
        }
    }
}
