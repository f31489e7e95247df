/*
 * Carries one turn instruction (sign, text, exit number and distance) and moves it through an
 * Android Parcel. The sign is stored by its enum ordinal, and the parcel constructor reads fields
 * in the same order writeToParcel writes them.
 */
package navigation

import android.os.Parcel
import android.os.Parcelable
import sensors.InstructionSign
import sensors.NavInstructionBase

class NavInstruction(override val sign: InstructionSign.TurnSign) : NavInstructionBase, Parcelable {
    override var instructionText: String? = null
    override var distanceMeters: Double = 0.0
    override var exitNumber = 0

    /**
     * Reads sign, text, exit number and distance in exactly the writeToParcel order; an ordinal
     * outside the enum's range throws.
     */
    constructor(p: Parcel) : this(InstructionSign.TurnSign.values()[p.readInt()]) {
        instructionText = p.readString()
        exitNumber = p.readInt()
        distanceMeters = p.readDouble()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Ordinal encoding ties parcelled data to the current order of the TurnSign constants.
        dest.writeInt(sign.ordinal)
        dest.writeString(this.instructionText)
        dest.writeInt(this.exitNumber)
        dest.writeDouble(this.distanceMeters)
    }

    /**
     * Named CREATOR so Android's Parcelable machinery can find it when rebuilding instances.
     */
    companion object CREATOR : Parcelable.Creator<NavInstruction> {
        override fun createFromParcel(p: Parcel): NavInstruction {
            return NavInstruction(p)
        }

        override fun newArray(size: Int): Array<NavInstruction?> {
            return arrayOfNulls(size)
        }
    }
}
