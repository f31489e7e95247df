package com.miberen.mapapp

import android.database.sqlite.SQLiteDatabase

/**
 * A store that keeps its data in an SQLite database.
 */
interface DatabaseProvider {
    val database: SQLiteDatabase
}
