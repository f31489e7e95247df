/*
 * Shows a float preference as a seek bar by mapping the range min to max, in increments of step,
 * onto integer progress starting at 0. The custom attributes are read during construction, before
 * the seek bar's maximum is computed from them. While the user drags, only the label changes. When
 * the drag stops, the value is either persisted or the seek bar is moved back to the stored value.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.geo.Logger
import com.miberen.mapapp.ResourceIds
import java.text.DecimalFormat
import kotlin.math.roundToInt

class FloatSeekBarPreference @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : Preference(context, attrs, defStyleAttr), SeekBar.OnSeekBarChangeListener {

    private var max = 1f
    private var min = 0f
    private var format: DecimalFormat? = null

    private var value: Float = 0.toFloat()
    private var units: String? = null
    private var note: String? = null
    private var valueText: TextView? = null
    private var seekBar: SeekBar? = null

    private var step = 0.1f
    /**
     * Turns a float offset from min into progress units and is kept equal to 1 / step, so
     * readAttributes recomputes it whenever step changes.
     */
    private var scale = 1f / step

    init {
        widgetLayoutResource = ResourceIds.floatSeekbarWidget
        if (attrs != null) readAttributes(attrs)

        val newSeekBar = SeekBar(context, attrs)
        // Computed as (max - min) * scale, rounded; with the defaults min 0, max 1 and step 0.1
        // the seek bar runs from 0 to 10.
        newSeekBar.max = progressFromValue(max)
        newSeekBar.setOnSeekBarChangeListener(this)
        seekBar = newSeekBar
    }

    /**
     * Make sure the seekbar steps reflect the step value defined.
     *
     * @param seekbarInt The seekbar value between 0 and the max allowed by the seekbar itself.
     * @return Hopefully one of the allowed values.
     */
    private fun valueFromProgress(seekbarInt: Int): Float {
        var sb = seekbarInt
        // Takes min + progress * step, then scales and rounds so the result snaps to a multiple of
        // step, e.g. min 1, step 0.5, progress 3 gives (1.5 + 1) * 2 = 5, then 5 / 2 = 2.5;
        // overshoot is then clamped to min..max.
        val realValue = ((sb.toFloat() * step) + min) * scale
        sb = realValue.roundToInt()
        var retval = sb.toFloat() / scale

        if (retval > max)
            retval = max
        else if (retval < min)
            retval = min

        return retval
    }

    private fun resolveStringAttribute(context: Context, attrs: AttributeSet, namespace: String?, name: String?, defaultValue: String?): String? {
        val r = context.resources
        val value = attrs.getAttributeValue(namespace, name) ?: return defaultValue

        // Only values of the form @string/name are looked up, as package:string/name in the app's
        // own package; anything else is returned as written.
        return if (value.length > 1 && value[0] == '@' && value.startsWith("@string/")) {
            val packageName = context.packageName
            val id = r.getIdentifier("$packageName:${value.substring(1)}", null, null)
            r.getString(id)
        } else value
    }

    private fun getStringAttribute(attrs: AttributeSet, namespace: String?, name: String?, defaultValue: String?): String? {
        val value = attrs.getAttributeValue(namespace, name)
        return value ?: defaultValue
    }

    /**
     * Pull the required values out of the xml.
     *
     * @param attrs The attributes. Not null.
     */
    private fun readAttributes(attrs: AttributeSet) {
        try {
            max = attrs.getAttributeFloatValue(NS, "max", 1f)
            min = attrs.getAttributeFloatValue(NS, "min", 0f)
            units = attrs.getAttributeValue(NS, "units")
            val formatPattern = getStringAttribute(attrs, NS, "formatPattern", "#.#")
            format = DecimalFormat(formatPattern)

            // A non-numeric steps value throws in toFloat and is reported below, leaving step,
            // scale and note unchanged while max, min, units and format keep their new values.
            val steps = attrs.getAttributeValue(NS, "steps")
            if (steps != null) {
                step = steps.toFloat()
                scale = 1f / step
            }
            note = resolveStringAttribute(context, attrs, NS, "note", null)
        } catch (e: Exception) {
            Logger.report(e)
        }
    }

    /**
     * Get the seekbar progress that represents passed value.
     *
     * @param value a value that should represent the seekbar position.
     * @return the progress
     */
    private fun progressFromValue(value: Float): Int {
        // Inverse of valueFromProgress: with min 0 and scale 10, a value of 0.46 gives 4.6,
        // rounded to progress 5.
        return ((value - min) * scale).roundToInt()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
    }

    override fun onGetDefaultValue(ta: TypedArray, index: Int): Any? {
        return ta.getFloat(index, 0f)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Programmatic changes, such as the revert in onStopTrackingTouch, are skipped; that path
        // sets the label itself.
        if (!fromUser) return

        valueText!!.text = format!!.format(valueFromProgress(progress).toDouble())
    }


    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        value = if (restoreValue) {
            // Falls back to the current field, which is 0 before anything is set.
            getPersistedFloat(value)
        } else {
            // A null default leaves value untouched and persists nothing; a default of another
            // type is reported and becomes 0.
            if (defaultValue == null) return
            try {
                defaultValue as Float
            } catch (e: Exception) {
                Logger.report(e)
                0f
            }
        }

        if (!restoreValue) persistFloat(value)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val seekBarValue = valueFromProgress(seekBar.progress)
        // On refusal the seek bar and label return to the last accepted value and nothing is
        // persisted.
        if (!callChangeListener(seekBarValue)) { // Revert change if callback says "no"
            seekBar.progress = progressFromValue(value)
            valueText!!.text = format!!.format(value.toDouble())
            return
        }
        value = seekBarValue
        persistFloat(value)
    }

    companion object {
        /** Namespace of the custom preference attributes. */
        private const val NS = "http://miberen.com"
    }
}
