/*
 * Configures an IabBaseFragment with a fixed string, three integer values and two license entries,
 * and exposes one shared instance through SingletonHolder.
 */
package com.miberen.mapapp

import android.app.Application

class LicenseChecker private constructor(application: Application) :
    IabBaseFragment(application,
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtE7kCQCHk1dJvrSjPZWEGYm/6IEd4QJGnJLlhJFhu4x4kiS5dVuAssJimww7egEW4jaZclLuwZQ6T8OMYKCC2INA/DmLrqGkpVEXSPYRlfPg0HjwZ+T4RY91zUYa6ymGEXMIdSjLkzhuTYQuM9GhgRnE72EqViE14cWnR0BAWYrLq6a6VeXpN3XuIiiTdPVImMcrTV6GoH6bP/Tsj3DlEXU29dXpbeU8FyPK9Xq49DEZ4iQuq+TfdIkDvPkU+maP45S4Hf7r6Jpr20SfbMSILkqGXtv5ctfcqXTYcGt59wNqH6s4WbbuOcTP6ccP7wnOWtSlbQgu2jryBFXGOVQmSwIDAQAB",
        0, 0, 2345, buildEntryMap(),
        buildEntries()) {

    /**
     * The private constructor means instances come only from this holder, which is passed
     * ::LicenseChecker.
     */
    companion object LicenseSettings : SingletonHolder<LicenseChecker, Application>(::LicenseChecker) {
        private fun buildEntries(): List<LicenseEntry> {
            // Entry names come from Decryptor.xorDecrypt; the first entry gets two true flags, the
            // second a single false one.
            val firstEntry = LicenseEntry(Decryptor.xorDecrypt("CwYYCwUaMRRdFw==", "null"), true, true)

            val secondEntry = LicenseEntry(Decryptor.xorDecrypt("CwYYCwUaMRoYCA==", "null"), false)

            return listOf(firstEntry, secondEntry)
        }


        /**
         * Calls buildEntries again and maps each of the two new entries to 2345, the value also
         * passed to the constructor.
         */
        private fun buildEntryMap(): HashMap<LicenseEntry, Int> {
            val map = HashMap<LicenseEntry, Int>()
            buildEntries().forEach { le ->
                map[le] = 2345
            }

            return map
        }
    }
}
