package app.route2

import android.os.Parcel
import android.os.Parcelable
import app.dialog2.UnitPickerDialog
import app.geo.MeasureValue

/**
 * The entries of the unit pickers (distance and area units of a route).
 */
object UnitItems {

    /** A unit to pick. */
    class UnitItem(private val unit: MeasureValue.Unit) : UnitPickerDialog.Selection {
        fun getUnit(): MeasureValue.Unit = unit

        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(unit.name)

        companion object CREATOR : Parcelable.Creator<UnitItem> {
            override fun createFromParcel(source: Parcel) = UnitItem(MeasureValue.Unit.valueOf(source.readString()!!))
            override fun newArray(size: Int) = arrayOfNulls<UnitItem>(size)
        }
    }
}
