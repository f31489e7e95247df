/*
 * Snapshot of navigation progress returned by the tracker and sent through Android Parcels.
 * Besides status, distances and snapped location, it can hold one pending instruction guarded by a
 * flag that setPendingInstruction raises and consumeInstruction lowers. The parcel constructor
 * reads fields in the exact order writeToParcel writes them. statusMessage is not written, so a
 * copy read back has it null.
 */
package navigation

import android.os.Parcel
import android.os.Parcelable
import app.geo.ParcelUtils
import sensors.GeoPoint
import sensors.InstructionSign

class NavigationState(val location: GeoPoint?) : Parcelable {
    var status: NavigationStatus = NavigationStatus.NotStarted
    var nextLocation: GeoPoint? = null
    var remainingDistance = 0.0
    private var pendingInstruction: NavInstruction? = null
    var hasPendingInstruction: Boolean = false
    var recalculating: Boolean = false

    fun isRecalculating() = recalculating

    var traveledDistance = 0.0
    var statusMessage: String? = null
    var routeEnded: Boolean = false


    /**
     * Raises the flag even when the instruction is null.
     */
    fun setPendingInstruction(navInstruction: NavInstruction?) {
        hasPendingInstruction = true
        this.pendingInstruction = navInstruction
    }

    /**
     * Lowers the flag but keeps the instruction, so repeated calls return the same object.
     */
    fun consumeInstruction(): NavInstruction? {
        hasPendingInstruction = false
        return this.pendingInstruction
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Mirrors writeToParcel field by field; changing one side without the other misreads every
     * later field.
     */
    constructor(parcel: Parcel) : this(parcel.readParcelable(GeoPoint::class.java.classLoader)) {
        status = NavigationStatus.values()[parcel.readInt()]
        routeEnded = ParcelUtils.readBoolean(parcel)
        recalculating = ParcelUtils.readBoolean(parcel)
        traveledDistance = parcel.readDouble()
        remainingDistance = parcel.readDouble()
        hasPendingInstruction = ParcelUtils.readBoolean(parcel)
        pendingInstruction = parcel.readParcelable(
            InstructionSign::class.java.classLoader
        )
        nextLocation = parcel.readParcelable(GeoPoint::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(location, flags)
        parcel.writeInt(status.ordinal)
        ParcelUtils.writeBoolean(parcel, routeEnded)
        ParcelUtils.writeBoolean(parcel, recalculating)
        parcel.writeDouble(traveledDistance)
        parcel.writeDouble(remainingDistance)
        // The flag is written before consumeInstruction lowers it. The parcel keeps the current
        // value, while this object reads false afterwards.
        ParcelUtils.writeBoolean(parcel, hasPendingInstruction)
        val instruction = consumeInstruction()
        parcel.writeParcelable(instruction, flags)
        parcel.writeParcelable(nextLocation, flags)
    }

    class NavigationStateCreator : Parcelable.Creator<NavigationState> {
        override fun createFromParcel(parcel: Parcel): NavigationState {
            return NavigationState(parcel)
        }

        override fun newArray(size: Int): Array<NavigationState?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: NavigationStateCreator = NavigationStateCreator()
    }
}
