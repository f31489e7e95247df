package app.geo

import model.Command

/** A class for implementing undo and redo actions. */
class UndoManager(private val undoLabel: String?,
                  private val redoLabel: String?) {
    fun interface ChangeListener {
        fun onChanged()
    }
    /** The applied commands which may be undone or redone.  */
    private val commands = ArrayList<Command>()
    /** Points to the next free slot in the buffer thus all actions before it are in effect but changes with further actions
     * on or behind the cursor may invalidate the actions on it.
     */
    private var cursor = 0

    private var listener: ChangeListener? = null

    private fun notifyListener() {
        listener?.onChanged()
    }

    fun canRedo(): Boolean {
        return cursor < commands.size
    }

    fun canUndo(): Boolean {
        return cursor > 0
    }

    /** Clears the recorded commands. */
    fun clear() {
        commands.clear()
        cursor = 0
    }

    /** Executes the given command.
     * @param command the command to execute
     */
    fun execute(command: Command) {
        val sz = commands.size
        if (cursor < sz) { // delete the actions from the cursor on
            // removeAt(cursor) is repeated because each removal shifts the next element into that
            // slot; this drops the redo tail.
            for (i in cursor until sz) commands.removeAt(cursor) // remove element of list. Cursor is not changed
        }
        // Runs before the command is recorded, so a command whose execute() throws is not added,
        // though the redo tail is already gone.
        command.execute()
        commands.add(command)
        cursor++
        notifyListener()
    }

    fun getRedoText(): String? {
        // Without a redo step or label, only the bare label (possibly null) is returned.
        if (cursor < commands.size && redoLabel != null) {
            val sb = StringBuilder(redoLabel)
            val description = commands[cursor].description
            if (description != null) {
                sb.append(" ")
                sb.append(description)
            }
            return sb.toString()
        } else return redoLabel
    }

    fun getUndoText(): String? {
        if (cursor > 0 && undoLabel != null) {
            val sb = StringBuilder(undoLabel)
            val description = commands[cursor - 1].description
            if (description != null) {
                sb.append(" ")
                sb.append(description)
            }
            return sb.toString()
        } else return undoLabel
    }

    /** True if there are recorded actions and at least one of them is in effect.  */
    fun hasHistory(): Boolean {
        // cursor != 0 already implies entries exist.
        return commands.size > 0 && cursor != 0
    }

    /**
     * Redoes a undone action.
     * @return `true` if an action was redone
     */
    fun redo(): Boolean {
        if (cursor < commands.size) {
            val command: Command = commands[cursor]
            // The cursor moves before redo() runs, so a throwing redo still counts as redone.
            cursor++
            command.redo()
            notifyListener()
            return true
        }
        return false
    }

    fun setListener(listener: ChangeListener?) {
        this.listener = listener
    }

    /**
     * Undoes the last action.
     * @return `true` if an action was undone
     */
    fun undo(): Boolean {
        if (cursor > 0) {
            // The cursor moves back before undo() runs; the undone command stays in the list for
            // redo.
            cursor--
            val cmd = commands[cursor]
            cmd.undo()
            notifyListener()
            return true
        }
        return false
    }
}
