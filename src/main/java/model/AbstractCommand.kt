package model

/** A [Command] whose redo is a second execute. */
abstract class AbstractCommand : Command {
    override fun redo() = execute()
}
