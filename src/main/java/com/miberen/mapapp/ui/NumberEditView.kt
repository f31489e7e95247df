/*
 * Shows an integer kept within minVal..maxVal as a text field between two step buttons, inflated
 * from a layout into this horizontal LinearLayout. XML attributes are read before inflation, with
 * the setters only storing values, because the views they would update do not exist yet. After
 * that, every change (typed, stepped or assigned in code) goes through the value setter. That
 * setter writes the number into the field, refreshes which buttons are enabled and notifies
 * valueChangedListener. The bound setters pull value into a narrowed range and refresh the hint.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import com.miberen.mapapp.IdRes
import com.miberen.mapapp.LayoutRes
import com.miberen.mapapp.NumberEditViewStyleable
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.geo.Logger
import h2.StringUtils

/**
 * Integer input with decrement and increment buttons, limited to [minVal]..[maxVal].
 */
class NumberEditView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(ctx, attrs, defStyle) {

    var minVal : Int = 0
        set(min) {
            // Outside initialization, a lower bound above maxVal is ignored; for example, with
            // maxVal 100, assigning 120 leaves minVal unchanged.
            if (initializing) field = min
            else if (min <= maxVal) {
                field = min
                // Example: in range 0..100 with value 10, raising minVal to 20 assigns 20 through
                // the value setter, which passes because the field already holds 20.
                if (value < min) {
                    value = min
                }
                updateHint()
            }
        }

    var maxVal : Int = 100
        set(max) {
            // Mirrors minVal: a bound below minVal is ignored, and a lowered bound pulls value
            // down to it.
            if (initializing) field = max
            else if (max >= minVal) {
                field = max
                if (value > max) {
                    value = max
                }
                updateHint()
            }
        }

    var hintText : String? = null

    var value = 50
        set(v) {
            // Values outside minVal..maxVal are dropped with no text change or callback; with
            // 0..100, assigning 150 keeps the previous value.
            if (initializing) field = v
            else if (v <= maxVal && v >= minVal) {
                // This equality check ends the loop with the text watcher: setText below triggers
                // afterTextChanged, which assigns the same number again. Text that already shows
                // the number, as the user types it, is kept with its cursor.
                if (field != v) {
                    field = v
                    if ("${editText.text}" != "$field") editText.setText("$field")
                    updateButtonStates()
                    valueChangedListener?.onValueChanged(field)
                }
            }
        }

    // while the XML attributes are read, setters only store the values
    private var initializing = false

    private val inputLayout: TextInputLayout
    private val editText: TextInputEditText
    private val decrementButton: ImageButton
    private val incrementButton: ImageButton

    var valueChangedListener : ValueChangedListener? = null

    init {
        // No range checks run while initializing is set, so the XML values are stored in the order
        // min, max, value exactly as given.
        if (attrs != null) {
            initializing = true
            context.obtainStyledAttributes(attrs, NumberEditViewStyleable.attrs).apply {
                if (hasValue(NumberEditViewStyleable.minVal)) minVal = getInt(NumberEditViewStyleable.minVal, minVal)
                if (hasValue(NumberEditViewStyleable.maxVal)) maxVal = getInt(NumberEditViewStyleable.maxVal, maxVal)
                if (hasValue(NumberEditViewStyleable.value)) value = getInt(NumberEditViewStyleable.value, value)
                if (hasValue(NumberEditViewStyleable.hint)) hintText = getString(NumberEditViewStyleable.hint)
                // The TypedArray must be recycled once read and must not be used afterwards.
                recycle()
            }
            initializing = false
        }

        orientation = HORIZONTAL

        View.inflate(context, LayoutRes.numberEditView, this)

        inputLayout = findViewById(IdRes.textInputLayout)
        editText = findViewById(IdRes.editText)
        decrementButton = findViewById(IdRes.buttonDecrement)
        incrementButton = findViewById(IdRes.buttonIncrement)

        decrementButton.setOnClickListener { decrementValue(it) }
        incrementButton.setOnClickListener { incrementValue(it) }

        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Empty or non-numeric text, such as after deleting every digit, throws. The last
                // valid value is written back and the return skips the assignment. That rewrite
                // re-enters this watcher with text equal to value, so the setter's equality check
                // ends it.
                value = try {
                    "$s".toInt()
                } catch (e: NumberFormatException) {
                    editText.setText("$value")
                    Logger.logException(e)
                    return
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        hintText?.apply {
            inputLayout.hint = this
        }

        // Must run after inflation, since updateHint writes to editText.
        updateHint()
        updateButtonStates()

        // At this point the field already holds this number, so the watcher's assignment changes
        // nothing.
        editText.setText("$value")
    }

    /**
     * Steps from the shown text rather than from value. At or below minVal it does nothing, and
     * the disabled button normally prevents that case anyway. Example: text "5" with min 0 gives
     * value 4.
     */
    private fun decrementValue(view: View) {
        try {
            val num = "${editText.text}".toInt()
            if (num <= minVal) return
            value = num - 1

            editText.setText("$value")
            updateButtonStates()
        } catch (e: NumberFormatException) {
            editText.setText("$value")
            Logger.logException(e)
        }
    }

    private fun incrementValue(view: View) {
        try {
            val num = "${editText.text}".toInt()
            if (num >= maxVal) return
            value = num + 1

            editText.setText("$value")
            updateButtonStates()
        } catch (e: NumberFormatException) {
            editText.setText("$value")
            Logger.logException(e)
        }
    }

    private fun updateButtonStates() {
        // Each button is disabled at its own bound.
        decrementButton.isEnabled = value > minVal
        incrementButton.isEnabled = value < maxVal
    }

    private fun updateHint() {
        val hint = hintText
        // A null or blank hint gives just the range, for example "0..100"; otherwise the range
        // follows in parentheses, as in "Count (0..100)".
        editText.hint = if (hint == null || StringUtils.isBlank(hint)) "$minVal..$maxVal" else "$hint ($minVal..$maxVal)"
    }

    fun interface ValueChangedListener {
        fun onValueChanged(newValue: Int)
    }
}
