package listeners

/** Told the colour picked in a colour palette. */
interface ColorSelectListener {
    fun onColorSelected(color: Int)
}
