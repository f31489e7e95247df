package sensors

/** An entry of a selectable list, told apart from the others by its id. */
interface ListItem {
    fun getId(): Long
}
