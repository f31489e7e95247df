package com.miberen.mapapp

/**
 * Version of the on-map tutorial. The map shows the tutorial while the version the user last
 * saw ("pres.tut.version") is older; raising it shows a changed tutorial once more.
 */
object TutorialVersion {

    private const val VERSION = 1

    @JvmStatic
    fun current(): Int = VERSION
}
