package com.miberen.mapapp

import android.os.Parcel
import android.os.Parcelable
import sensors.GeoPoint

class MapViewPosition(
    val mapCenter: GeoPoint,
    val zoomLevel: Int,
    private val heading: Float
) : Parcelable {

    /**
     * The read order must match writeToParcel: center, zoom, heading. A missing center fails the
     * !! check.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(GeoPoint::class.java.classLoader)!!,
        parcel.readInt(),
        parcel.readFloat()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(mapCenter, flags)
        parcel.writeInt(zoomLevel)
        parcel.writeFloat(heading)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the creator through a static field named CREATOR, which naming the companion
     * provides.
     */
    companion object CREATOR : Parcelable.Creator<MapViewPosition> {
        override fun createFromParcel(parcel: Parcel): MapViewPosition {
            return MapViewPosition(parcel)
        }

        override fun newArray(size: Int): Array<MapViewPosition?> {
            return arrayOfNulls(size)
        }

        /**
         * Create an instance from the passed [MapViewHolder].
         *
         * @param mapView The map view to consider.
         *
         * @return The create instance based on the current position of the given MapView.
         */
        fun fromMapView(mapView: MapViewHolder): MapViewPosition {
            return MapViewPosition(
                mapView.getCenter(),
                mapView.zoomLevel,
                mapView.heading
            )
        }
    }
}
