package app.sync

import android.content.Context
import android.os.AsyncTask
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import app.geo.Logger
import com.miberen.mapapp.DefaultErrorCallback
import com.miberen.mapapp.ErrorCallback
import com.miberen.mapapp.ResultListener
import com.miberen.mapapp.ui.ProgressDialogFragment
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Direct implementation to create an item on a sync server.
 */
class SyncClient(ctx: Context) {

    /**
     * Result listener that extracts the global id from the server result.
     */
    abstract class ResultCallback : ResultListener {

        override fun onReady(result: JSONObject) {
            // Falls back to -1 when "global_id" is absent or not a long. onGlobalId is called in
            // every case.
            var globalId = -1L

            if (result.has("global_id")) {
                try {
                    globalId = result.getLong("global_id")
                } catch (e: JSONException) {
                    Logger.report(e)
                }
            }
            onGlobalId(globalId)
        }

        abstract fun onGlobalId(globalId: Long)
    }

    /**
     * Wrapper class for the ErrorCallback to be able to dismiss the progress dialog.
     */
    private class ErrorListenerWrapper(
        private val activity: FragmentActivity,
        private val onErrorListener: ErrorCallback
    ) : ErrorCallback {
        /**
         * Dismisses the dialog first, so it closes before the wrapped callback runs, even if that
         * callback throws.
         */
        override fun onError(errorCode: ErrorCallback.ErrorCode, message: String?) {
            ProgressDialogFragment.dismiss(activity)
            onErrorListener.onError(errorCode, message)
        }
    }

    /**
     * Wrapper class for the ResultListener to be able to dismiss the progress dialog.
     */
    private class ResultListenerWrapper(
        private val activity: FragmentActivity,
        private val onResultListener: ResultListener
    ) : ResultListener {
        override fun onReady(result: JSONObject) {
            ProgressDialogFragment.dismiss(activity)
            onResultListener.onReady(result)
        }

    }

    companion object {

        /** The setting that points the client at another sync server (a base URL ending in "/"). */
        const val SYNC_SERVER_SETTING = "mapapp.syncserver"

        /**
         * Extract an error message from a server response.
         *
         * @param jsonObject The server response JSON object.
         * @return The error messages joined by line breaks, or null if there are none.
         */
        fun extractErrorMessage(jsonObject: JSONObject): String? {
            val errors = jsonObject.getJSONArray("errors") ?: return null

            // For example, ["a","b"] becomes "a\nb". An empty array gives null rather than an
            // empty string.
            val len = errors.length()
            if (len > 0) {
                val sb = StringBuilder()
                for (i in 0 until len) {
                    sb.append(errors.getString(i))
                    if (i < len - 1) {
                        sb.append("\n")
                    }
                }
                return sb.toString()
            }
            return null
        }

        /**
         * Check a JSON object for errors.
         *
         * @param jsonObject The reply from the sync server.
         * @return True when there where errors in the response, false if not.
         */
        fun hasErrors(jsonObject: JSONObject): Boolean {
            // getJSONArray throws when the key is absent, so the presence check must come first.
            if (!jsonObject.has("errors")) return false

            return jsonObject.getJSONArray("errors").length() > 0
        }
    }

    /**
     * The sync data store.
     */
    private val store = SyncStore.getOrCreate(ctx)

    /**
     * Internal class to hold the result and to transfer it between threads.
     */
    private class SyncResult(
        val errorCode: ErrorCallback.ErrorCode,
        val message: String?,
        val result: JSONObject? = null
    ) {

        // Success constructor. onPostExecute treats ErrorCode.NONE as the signal to call the
        // result listener.
        constructor(jsonResult: JSONObject) : this(
            ErrorCallback.ErrorCode.NONE,
            null,
            jsonResult
        )
    }

    /**
     * These numbers are stored in the change_type column. An unknown action maps to -1.
     */
    private fun changeTypeFromName(typeName: String): Int {
        return when (typeName) {
            "itemCreate" -> 0
            "itemModify" -> 1
            "itemDelete" -> 2
            else -> -1
        }
    }

    /**
     * Parse the item type from the "type" entry of a JSON object.
     *
     * @param item The JSON object to identify the type for.
     * @return The identified type.
     */
    private fun itemTypeFromJson(item: JSONObject?): Int {
        // "waypoint" maps to 0, "track" to 2, and any other type to 4. A null item or a missing
        // "type" maps to -1.
        if (item != null && item.has("type")) {
            try {
                val type = item.getString("type")
                return when {
                    type == "waypoint" -> 0
                    type == "track" -> 2
                    else -> 4
                }
            } catch (e: JSONException) {
                Logger.report(e)
            }
        }

        return -1
    }

    /**
     * Send an item to the sync infrastructure.
     */
    private fun createItem(
        item: JSONObject,
        resultListener: ResultListener,
        errorListener: ErrorCallback
    ) {
        postItem("itemCreate", item, resultListener, errorListener)
    }

    /**
     * Helper method to send the item to the server.
     */
    fun sendItem(
        activity: FragmentActivity,
        @StringRes msgId: Int,
        jsonObject: JSONObject,
        resultListener: ResultListener,
        errorListener: ErrorCallback = DefaultErrorCallback(activity.applicationContext)
    ) {
        // The dialog is shown before the request starts. Both wrappers dismiss it, on success or
        // on error.
        ProgressDialogFragment.show(activity, msgId)

        createItem(
            jsonObject,
            ResultListenerWrapper(activity, resultListener),
            ErrorListenerWrapper(activity, errorListener)
        )
    }

    /**
     * Post an item to the sync server.
     */
    private fun postItem(
        action: String,
        item: JSONObject?,
        resultListener: ResultListener,
        errorListener: ErrorCallback
    ) {
        // doInBackground runs off the main thread. onPostExecute, and therefore both listeners,
        // runs on the main thread.
        object : AsyncTask<Void, Void, SyncResult>() {

            var errorMessage: String? = null

            override fun doInBackground(vararg params: Void?): SyncResult {
                // Without a stored session token no request is made, and the caller receives
                // NOT_SIGNED_IN.
                val sessTok = store.getSessionToken() ?: return SyncResult(
                    ErrorCallback.ErrorCode.NOT_SIGNED_IN,
                    "Not signed in."
                )

                val baseUrl = (System.getProperty(SYNC_SERVER_SETTING) ?: "https://sync.example/api/v1/") + "$action/"
                // The URL path ends with the action name followed by the session token.
                val url = baseUrl + sessTok
                // the session token is kept out of the log
                Logger.debug("url : $baseUrl***")

                val itemStr = item?.toString() ?: "null"
                Logger.debug("post: $itemStr")

                var httpConnection: HttpURLConnection? = null
                try {
                    val newUrl = URL(url)
                    httpConnection = newUrl.openConnection() as HttpURLConnection
                    httpConnection.requestMethod = "POST"
                    httpConnection.doInput = true
                    httpConnection.doOutput = true
                    // A null item sends a POST with an empty body.
                    if (item != null) {
                        val out =
                            BufferedWriter(OutputStreamWriter(httpConnection.outputStream, "UTF-8"))
                        out.write("" + item.toString())
                        out.flush()
                        out.close()
                    }
                    val respCode = httpConnection.responseCode
                    // Only 200 and 201 have their body read. Any other code yields
                    // ErrorCode.OTHER.
                    if (respCode == HttpURLConnection.HTTP_OK ||
                        respCode == HttpURLConnection.HTTP_CREATED
                    ) {
                        val isr = InputStreamReader(httpConnection.inputStream)
                        val content = BufferedReader(isr).use {
                            it.readText()
                        }
                        val r = JSONObject(content)
                        // A change is recorded only for the three item actions, a non-null item
                        // and an error-free reply. A missing "inst_local_id" or "global_id" throws
                        // JSONException, which reaches the generic catch and reports OTHER.
                        if ((action == "itemCreate" || action == "itemDelete" || action == "itemModify") &&
                            item != null && !hasErrors(r)
                        ) {
                            val itemType = itemTypeFromJson(item)
                            val localId = item.getLong("inst_local_id")
                            val globalId = r.getLong("global_id")
                            val changeType = changeTypeFromName(action)

                            // The change time is taken locally, and the direction is always stored
                            // as 0.
                            store.recordChange(
                                itemType,
                                globalId,
                                localId,
                                changeType,
                                System.currentTimeMillis(),
                                0
                            )
                        }
                        // A reply with server errors still returns its JSON, together with
                        // COMMUNICATION_ERROR and the joined messages.
                        return if (hasErrors(r)) {
                            SyncResult(
                                ErrorCallback.ErrorCode.COMMUNICATION_ERROR,
                                extractErrorMessage(r),
                                r
                            )
                        } else {
                            SyncResult(r)
                        }
                    } else {
                        errorMessage = ("Unknown HTTP response code: $respCode")
                        return SyncResult(ErrorCallback.ErrorCode.OTHER, "An unknown error occurred")
                    }
                } catch (e: IOException) {
                    // A network error returns OTHER with its own message. Other exceptions fall
                    // through to the OTHER result after the finally block.
                    Logger.report(e)
                    errorMessage = "A network error occurred"
                    return SyncResult(ErrorCallback.ErrorCode.OTHER, errorMessage)
                } catch (e: Exception) {
                    Logger.report(e)
                } finally {
                    // Runs on every path, including the early returns inside the try.
                    if (httpConnection != null) {
                        httpConnection.disconnect()
                    }
                }
                return SyncResult(ErrorCallback.ErrorCode.OTHER, "An unknown error occurred")
            }


            /**
             * Results with ErrorCode.NONE go to the result listener, and every other code goes to
             * the error listener.
             */
            override fun onPostExecute(result: SyncResult?) {
                if (result != null) {
                    if (result.errorCode == ErrorCallback.ErrorCode.NONE) {
                        resultListener.onReady(result.result!!)
                    } else {
                        errorListener.onError(result.errorCode, result.message)
                    }
                } else {
                    if (errorMessage == null) return

                    errorListener.onError(ErrorCallback.ErrorCode.OTHER, errorMessage)
                }
            }
        }.execute()
    }
}
