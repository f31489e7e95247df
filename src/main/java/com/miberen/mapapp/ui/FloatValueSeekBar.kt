/*
 * Presents integer progress as the float minValue + progress * step, with max set to the number of
 * whole steps in the range. The bounds and step travel in the saved view state and are restored
 * before the superclass restores progress.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import kotlin.math.roundToInt

class FloatValueSeekBar(context: Context, attrs: AttributeSet?) : AppCompatSeekBar(context, attrs), SeekBar.OnSeekBarChangeListener {

    private var maxValue = 1f
    private var minValue = 0f
    private var step = .1f

    init {
        updateMax()
    }

    private fun updateMax() {
        // toInt truncates, so a partial last step is dropped: min 0, max 1, step 0.3 gives 3.33,
        // so max 3 and a top value near 0.9. This must run again whenever a bound or step changes.
        max = ((maxValue - minValue) / step).toInt()
    }

    private fun progressToValue(progress: Int): Float {
        return minValue + progress * step
    }

    private fun valueToProgress(value: Float): Int {
        // Rounds to the nearest step: 0.46 with min 0 and step 0.1 gives 4.6, so progress 5;
        // out-of-range results are clamped by the progress setter.
        return ((value - minValue) / step).roundToInt()
    }

    private fun setFloatValueProgress(value: Float) {
        progress = valueToProgress(value)
    }

    fun getFloatProgress(): Float {
        return progressToValue(progress)
    }

    override fun onProgressChanged(seekbar: SeekBar, progress: Int, fromUser: Boolean) {}

    override fun onRestoreInstanceState(state: Parcelable) {
        state as SavedState

        minValue = state.minValue
        maxValue = state.maxValue
        step = state.step
        // The maximum is rebuilt before super restores progress, because setting progress clamps
        // it to the current max.
        updateMax()

        super.onRestoreInstanceState(state.superState)
    }

    override fun onSaveInstanceState(): Parcelable? {
        val parcelable = super.onSaveInstanceState()
        // If the superclass saves nothing, the float settings are lost as well.
        return if (parcelable != null) {
            val ss = SavedState(parcelable)
            ss.minValue = minValue
            ss.maxValue = maxValue
            ss.step = step
            ss
        } else null
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}

    fun setFloatProgress(dist: Float) {
        progress = valueToProgress(dist)
    }

    fun setOnFloatSeekbarChangeListener(l: OnFloatSeekbarChangeListener) {
        this.setOnSeekBarChangeListener(this)
    }

    interface OnFloatSeekbarChangeListener

    private class SavedState : View.BaseSavedState {
        var minValue: Float = 0.toFloat()
        var maxValue: Float = 0.toFloat()
        var step: Float = 0.toFloat()

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            // The write order must match the read order in the Parcel constructor.
            out.writeFloat(minValue)
            out.writeFloat(maxValue)
            out.writeFloat(step)
        }

        private constructor(parcel: Parcel) : super(parcel) {
            minValue = parcel.readFloat()
            maxValue = parcel.readFloat()
            step = parcel.readFloat()
        }

        constructor(superState: Parcelable) : super(superState)

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel): SavedState {
                    return SavedState(parcel)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }

        }
    }

}
