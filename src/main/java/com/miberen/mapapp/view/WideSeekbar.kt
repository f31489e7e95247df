package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/**
 * A labelled seek bar across the screen whose position is turned into a value by a
 * [ValueMapper] (for instance the opacity of a map overlay in percent).
 */
class WideSeekbar(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {

    interface ValueChangeListener<T> {
        fun onValueChanged(value: T, fromUser: Boolean)
    }

    /**
     * Maps the seek bar position (0..[steps]) to a value and back.
     */
    abstract class ValueMapper<T>(val steps: Int) {
        internal var seekBar: SeekBar? = null
        private var listener: ValueChangeListener<T>? = null

        abstract fun toValue(progress: Int): T

        abstract fun toProgress(value: T): Int

        fun setValueChangeListener(l: ValueChangeListener<T>?) {
            listener = l
        }

        internal fun progressChanged(progress: Int, fromUser: Boolean) {
            listener?.onValueChanged(toValue(progress), fromUser)
        }
    }

    /**
     * Float values from [min] to [max] in [steps] equal steps.
     */
    open class FloatValueMapper(private val min: Float = 0f, private val max: Float = 100f, steps: Int = 100) :
        ValueMapper<Float>(steps) {

        override fun toValue(progress: Int): Float = min + (max - min) * progress / steps

        override fun toProgress(value: Float): Int =
            Math.round((value - min) / (max - min) * steps).coerceIn(0, steps)

        /**
         * The value the seek bar stands at; setting it moves the bar.
         */
        var value: Float
            get() = toValue(seekBar?.progress ?: 0)
            set(v) {
                seekBar?.progress = toProgress(v)
            }
    }

    /**
     * Percent values 0..100 in steps of one.
     */
    class PercentValueMapper : FloatValueMapper(0f, 100f, 100)

    private val label = TextView(ctx)
    private val seekBar = SeekBar(ctx)

    var valueMapper: ValueMapper<*>? = null
        private set

    init {
        orientation = VERTICAL
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(seekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                valueMapper?.progressChanged(progress, fromUser)
            }

            override fun onStartTrackingTouch(sb: SeekBar) {}

            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
    }

    fun setLabel(text: CharSequence?) {
        label.text = text
    }

    fun setValueMapper(mapper: ValueMapper<*>) {
        mapper.seekBar = seekBar
        seekBar.max = mapper.steps
        valueMapper = mapper
    }
}
