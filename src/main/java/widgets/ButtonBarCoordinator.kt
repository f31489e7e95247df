package widgets

import android.view.View
import android.view.ViewGroup

/**
 * Keeps a bar of buttons in a container: they are added, cleared and enabled together.
 */
class ButtonBarCoordinator(private val container: ViewGroup) {

    private val buttons = ArrayList<View>()
    private var enabled = true

    fun getContainer(): ViewGroup = container

    /** Adds [button] at the end of the bar; it takes the bar's enabled state. */
    fun add(button: View) {
        button.isEnabled = enabled
        buttons.add(button)
        container.addView(button)
    }

    /** Removes every button of the bar. */
    fun clear() {
        buttons.forEach { container.removeView(it) }
        buttons.clear()
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        buttons.forEach { it.isEnabled = enabled }
    }
}
