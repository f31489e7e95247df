package com.miberen.mapapp.ui

import android.widget.SeekBar
import kotlin.math.roundToInt

/**
 * Helper for the [SeekBar]
 */
object SeekBarHelper {

    /**
     * SeekBar binding class.
     *
     * Binds a SeekBar to a given value range.
     */
    class SeekBarBinding(
        private val seekBar: SeekBar,
        step: Float,
        private val minValue: Float,
        private val maxValue: Float
    ) {
        /**
         * With min 0, max 10 and step 0.5, scale is 2 and value 3.7 becomes progress round(7.4) =
         * 7, which reads back as 3.5.
         */
        private val scale = 1f / step
        private fun progressToValue(progress: Int) = progress / scale + minValue

        private fun SeekBar.valueFromProgress(): Float = progressToValue(progress)

        /**
         * Get or set the bound value.
         */
        var value: Float
            get() = seekBar.valueFromProgress()
            set(value) {
                seekBar.progress = toProgress(value)
            }

        fun toProgress(value: Float) = ((value - minValue) * scale).roundToInt()
    }

    /**
     * Bind the given value to a SeekBar, including a step.
     *
     * @param seekBar The SeekBar.
     * @param min Minimum value (inclusive).
     * @param max Maximum value (inclusive).
     * @param step Step of the value.
     * @param current Current value.
     *
     * @return The binding.
     */
    fun bind(seekBar: SeekBar, min: Float, max: Float, step: Float, current: Float): SeekBarBinding {
        // Truncation means a range that is not a multiple of step stops one step short of max.
        seekBar.max = ((max - min) / step).toInt()
        return SeekBarBinding(seekBar, step, min, current).apply {
            seekBar.progress = toProgress(current)
        }
    }

    /**
     * Percentage mapping on a 0..100 progress. With min 10 and max 30, progress 25 gives 15, and
     * valueToProgress(15) gives 25 again.
     */
    fun progressToValue(progress: Int, min: Float, max: Float): Float {
        return progress / 100f * (max - min) + min
    }

    fun valueToProgress(value: Float, min: Float, max: Float): Int {
        return (100.toDouble() * ((value - min) / (max - min))).roundToInt()
    }
}
