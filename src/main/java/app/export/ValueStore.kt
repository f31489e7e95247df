/*
 * Keeps a separate map for each value type, so one key can hold a boolean and a double at the same
 * time; only doubles can be read back here.
 */
package app.export

import app.geo.Logger

abstract class ValueStore {

    private val booleans = HashMap<String, Boolean>()
    private val stringValues = HashMap<String, String>()
    private val doubles = HashMap<String, Double>()
    private val otherValues = HashMap<String, Any>()

    fun getDouble(key: String): Double {
        // Throws NullPointerException when the key is absent, so callers check hasDouble first.
        return doubles[key]!!
    }

    fun hasDouble(key: String): Boolean {
        return doubles.containsKey(key)
    }

    fun putBoolean(key: String, value: Boolean) {
        booleans[key] = value
    }

    fun putDouble(key: String, value: Double) {
        doubles[key] = value
    }

    fun putParsedDouble(key: String, doubleValue: String) {
        // Unparseable text is logged and the key keeps any double it held before.
        try {
            doubles[key] = doubleValue.toDouble()
        } catch (nfe: NumberFormatException) {
            Logger.logException(nfe)
        }
    }
}
