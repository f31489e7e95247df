package sensors

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

/**
 * What the tracking service reports beside a fix: the device's heading (azimuth, degrees from
 * north) and where it came from, and the distance (metres) and bearing (degrees) to the position
 * of the named reference provider.
 */
class NetworkInfo2(
    var azimuth: Float = 0f,
    var source: OrientationSource = OrientationSource.GPS_DELTA,
    private var distance: Double = 0.0,
    private var bearing: Double = 0.0,
    var providerName: String? = null
) : Parcelable {

    /** Where the heading comes from: the change between fixes or the magnetic sensor. */
    enum class OrientationSource { GPS_DELTA, MAG_SENSOR }

    fun distance(): Double = distance

    fun bearing(): Double = bearing

    /** The reference provider's name, else the heading source's. */
    fun name(@Suppress("UNUSED_PARAMETER") ctx: Context): String = providerName ?: source.name

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(azimuth)
        dest.writeInt(source.ordinal)
        dest.writeDouble(distance)
        dest.writeDouble(bearing)
        dest.writeString(providerName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NetworkInfo2> = object : Parcelable.Creator<NetworkInfo2> {
            override fun createFromParcel(p: Parcel): NetworkInfo2 =
                NetworkInfo2(p.readFloat(), OrientationSource.values()[p.readInt()], p.readDouble(), p.readDouble(), p.readString())

            override fun newArray(size: Int): Array<NetworkInfo2?> = arrayOfNulls(size)
        }
    }
}
