package location

import android.content.Context
import android.location.Location
import com.miberen.mapapp.AltitudeReference

/** A source of the device's position (the location provider chosen in the settings). */
interface LocationProvider {

    /** What the altitudes of this provider's locations are measured from. */
    val altitudeReference: AltitudeReference

    /** The latest position known to this provider, or null when it has none. */
    fun getLocation(ctx: Context): Location?
}
