package com.miberen.mapapp

import org.json.JSONObject

/**
 * Gets the JSON result of a request to one of the app's services.
 */
fun interface ResultListener {

    fun onReady(result: JSONObject)

    fun onResult(json: JSONObject) = onReady(json)
}
