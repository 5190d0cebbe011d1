package app.http

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.alsazo.analytics.utils.LogUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Parses an HTTP response and delivers the outcome through a [Handler], by default on the main thread.
 */
abstract class ResponseCallback<T> {

    /**
     * Called with the parsed result of a successful response.
     *
     * @param result Parsed response from the server
     */
    abstract fun onSuccess(result: T?)

    /**
     * Called with the response code and error message of a failed response.
     *
     * @param errorCode ErrorCode
     * @param data Error message
     */
     abstract fun onFailure(errorCode: Int, data: String)

    /**
     * Called after onSuccess() or onFailure().
     */
    abstract fun onFinish()

    /**
     * Responsible for parsing the response from the server into the type <code>T</code>.
     *
     * @param response HttpResponse containing all the information returned by the server.
     * @param result The result data
     * @return The parsed response
     */
    abstract fun parseResponse(response: HttpResponse, result: String): T

    /**
     * Delivers a failed response to onFailure(). The message is the response result if present, otherwise the
     * error message, otherwise the exception text or "unknown error".
     *
     * @param response Response to handle
     */
    fun handleError(response: HttpResponse) {
        // The message is chosen in this order: a non-empty result body, then errorMsg, then the
        // exception text, then "unknown error". For example, an empty result with errorMsg
        // "timeout" delivers "timeout".
        val errorMessage: String = if (TextUtils.isEmpty(response.result)){
            if (TextUtils.isEmpty(response.errorMsg)) {
                response.exception?.toString() ?: "unknown error"
            } else {
                response.errorMsg
            }
        } else {
            response.result
        }
        // Both callbacks run in one posted task on the shared handler, so onFinish always comes
        // right after onFailure on the same thread.
        mainHandler.post {
            onFailure(response.code, errorMessage)
            onFinish()
        }
    }

    /**
     * Called when the HTTP request is successful; parses the result and delivers it to onSuccess().
     *
     * @param response The response from the server.
     */
    fun handleSuccess(response: HttpResponse) {
        // Parsing runs on the calling thread, and only the callbacks move to the handler. If
        // parseResponse throws here, nothing is posted.
        val result = parseResponse(response, response.result)
        mainHandler.post {
            onSuccess(result)
            onFinish()
        }
    }

    abstract class JsonResponseCallback : ResponseCallback<JSONObject?>() {
        override fun parseResponse(response: HttpResponse, result: String): JSONObject? {
            try {
                if (!TextUtils.isEmpty(result)) {
                    // An empty body or malformed JSON yields null instead of throwing; the parse
                    // error is only logged.
                    return JSONObject(result)
                }
            } catch (ex: JSONException) {
                LogUtils.e(ex)
            }
            return null
        }

        override fun onFinish() {}
    }

    companion object {
        /**
         * One handler is shared by every callback instance, so setting handler redirects all later
         * deliveries.
         */
        private var mainHandler = Handler(Looper.getMainLooper())

        var handler: Handler
            get() = mainHandler
            set(handler) {
                mainHandler = handler
            }
    }
}
