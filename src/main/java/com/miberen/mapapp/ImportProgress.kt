package com.miberen.mapapp

/**
 * Options and progress of an import into a store; [simplify] asks for imported routes to be
 * reduced to fewer points.
 */
class ImportProgress(var simplify: Boolean = true) {
    /** Ids of the items imported so far. */
    val importedIds = ArrayList<Long>()
}
