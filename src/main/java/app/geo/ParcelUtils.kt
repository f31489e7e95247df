/*
 * Stores a Boolean as an Int, 1 or 0; reading turns any nonzero Int into true.
 */
package app.geo

import android.os.Parcel

object ParcelUtils {
    @JvmStatic
    fun writeBoolean(parcel: Parcel, value: Boolean) = parcel.writeInt(if (value) 1 else 0)

    @JvmStatic
    fun readBoolean(parcel: Parcel): Boolean = parcel.readInt() != 0
}
