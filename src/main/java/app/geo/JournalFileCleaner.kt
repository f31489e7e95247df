package app.geo

import java.io.File

object JournalFileCleaner {

    /**
     * Check whether the given [dbFile] has an attached 'shm' or a 'wal' file next to it, delete those files if so.
     */
    fun deleteJournalFiles(dbFile: File) {
        // SQLite write-ahead side files are named "<db name>-shm" and "<db name>-wal" in the same
        // directory. A failed delete is only logged.
        val shmFile = File(dbFile.parentFile, "${dbFile.name}-shm")
        if (shmFile.exists()) {
            val del = shmFile.delete()
            Logger.info("${shmFile.absolutePath} deleted: $del")
        }
        val walFile = File(dbFile.parentFile, "${dbFile.name}-wal")
        if (walFile.exists()) {
            val del = walFile.delete()
            Logger.info("${walFile.absolutePath} deleted: $del")
        }
    }
}
