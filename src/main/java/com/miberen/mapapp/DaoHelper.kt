package com.miberen.mapapp

/**
 * Column names of the cities table of cities.db.
 */
object DaoHelper {
    fun columns(): Array<String> = arrayOf("_id", "label", "lat", "lon")
}
