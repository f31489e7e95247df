package utils

import java.io.File

/**
 * Walks a folder tree depth first and hands every file and folder below the root to a visitor.
 */
object FileWalker {

    abstract class FileVisitor<T> {
        abstract fun onItem(file: T)
    }

    fun walk(root: File, visitor: FileVisitor<File>) {
        val children = root.listFiles() ?: return
        for (child in children) {
            visitor.onItem(child)
            if (child.isDirectory) walk(child, visitor)
        }
    }
}
