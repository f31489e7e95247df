package model

/** An undoable change (run through app.geo.UndoManager). */
interface Command {
    /** Makes the change. */
    fun execute()

    /** Takes the change back. */
    fun undo()

    /** Makes the change again after an undo. */
    fun redo()

    /** A short text naming the change, shown after "Undo"/"Redo". */
    val description: String?
}
