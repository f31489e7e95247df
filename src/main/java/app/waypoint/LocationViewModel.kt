/*
 * Turns location, network and altitude-source updates into display strings held in LiveData
 * fields. Callers push data through setLocation or updateAll, which pass each non-null value to a
 * private update method. Each update method formats the value with the shared coordinate, date and
 * unit formatters and then caches the input. getCurrentPoint turns the cached last location into a
 * Waypoint, so it returns null until a location has arrived.
 */
package app.waypoint

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.geo.GpsStatusFormatter
import app.geo.MeasureValue
import app.geo.UnitConverter
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.ProviderLabel
import com.miberen.mapapp.StringIds2
import sensors.AltitudeSource
import sensors.NetworkInfo2
import sensors.Waypoint
import java.text.DateFormat

/**
 * Formats location, GPS status and network updates into LiveData values.
 */
class LocationViewModel(app: Application) : AndroidViewModel(app) {
    val coordsLive = MutableLiveData<String>()
    val accuracyLive = MutableLiveData<String>()
    val gpsStatusLive = MutableLiveData<String>()
    val timeLive = MutableLiveData<String>()
    val satCountLive = MutableLiveData<String>()
    val providerLive = MutableLiveData<String>()
    val networkNameLive = MutableLiveData<String>()
    val networkDistanceLive = MutableLiveData<String>()

    private val coordFormatter =
        CoordFormatFactory.createFromDefaultPrefs(app.applicationContext)
    private val dateTimeFormat =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
    /**
     * Passed to every UnitConverter call in this class, and each result is turned into text with
     * formatWithValue straight away.
     */
    private val distanceFormat: MeasureValue = MeasureValue()

    /**
     * Only non-null locations replace this, so it keeps the last real fix for getCurrentPoint.
     */
    private var lastLocation: Location? = null
    private var gpsStatus: AltitudeSource? = null
    private var networkInfo: NetworkInfo2? = null

    /**
     * A null status leaves both GPS texts and the cached status as they were.
     */
    private fun updateGpsStatus(status: AltitudeSource?) {
        if (status != null) {
            val ctx = getApplication<Application>().applicationContext
            gpsStatusLive.value = GpsStatusFormatter.format(ctx, status)
            satCountLive.value = UnitConverter.formatMeters(status.altitude, distanceFormat)
                .formatWithValue(ctx)
            gpsStatus = status
        }
    }

    /**
     * Consume a 'new' [Location].
     */
    private fun updateLocation(location: Location?) {
        if (location != null) {
            val ctx = getApplication<Application>().applicationContext
            coordsLive.value = coordFormatter.formatLocation(location)
            accuracyLive.value =
                UnitConverter.formatPlusMinus(location.accuracy, distanceFormat)
                    .formatWithValue(ctx)
            // DateFormat.format(Object) accepts the Long epoch-millisecond fix time as a Number.
            timeLive.value = dateTimeFormat.format(location.time)
            providerLive.value = ProviderLabel.getLabel(location.provider)
            lastLocation = location
        }
    }

    /**
     * Consume a new [NetworkInfo2] value; null clears the network values.
     */
    private fun updateNetwork(info: NetworkInfo2?) {
        if (info != null) {
            val ctx = getApplication<Application>().applicationContext
            // Reads as "<distance> / <compass direction>", while the name line reads "<name>
            // (<degrees>)". Both use the same bearing() converted to Float.
            networkDistanceLive.value =
                UnitConverter.formatDistance(info.distance(), true, distanceFormat)
                    .formatWithValue(ctx) + " / " +
                        UnitConverter.formatCompassDirection(info.bearing().toFloat())
            networkNameLive.value =
                "${info.name(ctx)} (${UnitConverter.formatDegrees(info.bearing().toFloat())})"
        } else {
            networkDistanceLive.value = null
            networkNameLive.value = null
        }

        // Stored even when null, unlike the location and status caches.
        networkInfo = info
    }

    /**
     * Builds a Waypoint from the cached latitude, longitude and fix time, labelled with the
     * localized current-position string.
     */
    fun getCurrentPoint(): Waypoint? {
        val l = lastLocation ?: return null
        return Waypoint(
            getApplication<Application>()
                .applicationContext
                .getString(StringIds2.current_position),
            l.latitude,
            l.longitude,
            l.time
        )
    }

    /**
     * Updates all values at once; null arguments are skipped.
     */
    fun updateAll(
        location: Location?,
        info: NetworkInfo2?,
        status: AltitudeSource?
    ) {
        // Values are applied in the order location, network, status, and a null argument leaves
        // the earlier texts in place. Callers must be on the main thread, because LiveData.value
        // is assigned directly.
        location?.let { updateLocation(it) }
        info?.let { updateNetwork(it) }
        status?.let { updateGpsStatus(it) }
    }

    /**
     * Consume a new [Location].
     */
    fun setLocation(location: Location) {
        updateLocation(location)
    }
}
