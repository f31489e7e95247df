package app.dialog2

/** Gets the values picked in a [MultiChoiceDialog], with the dialog's action code. */
interface MultiChoiceListener {
    fun onChoicesSelected(actionCode: Int, selected: IntArray)
}
