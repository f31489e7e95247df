package location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.miberen.mapapp.AltitudeReference

/**
 * The positions of the system's location service (GPS, network and passive providers). Their
 * altitudes are ellipsoidal (WGS84).
 */
class ContextLocationProvider(ctx: Context) : LocationProvider {

    private val locationManager = ctx.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

    override val altitudeReference: AltitudeReference
        get() = AltitudeReference.WGS84

    /** The newest of the last known locations of the system's providers. */
    @SuppressLint("MissingPermission")
    override fun getLocation(ctx: Context): Location? {
        val lm = locationManager ?: return null
        var best: Location? = null
        for (name in lm.getProviders(true)) {
            val l = try {
                lm.getLastKnownLocation(name)
            } catch (e: SecurityException) {
                null
            } ?: continue
            if (best == null || l.time > best.time) best = l
        }
        return best
    }
}
