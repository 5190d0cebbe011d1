/*
 * A single process-wide holder of SDK settings; the private constructor leaves instance, reached
 * as a field or through getInstance, as the only object.
 */
package config

import android.content.Context
import org.json.JSONObject

/** The settings ST.initSDK was given, shared by the whole SDK. */
class SdkConfig private constructor() {
    /**
     * Null until it is set.
     */
    var context: Context? = null
    var appId: String = ""
    var serverUrl: String = ""
    var isDebug: Boolean = false
    var channel: String = ""
    var commonProperties: JSONObject = JSONObject()
    var sdkProperties: JSONObject? = null

    companion object {
        @JvmField
        val instance = SdkConfig()

        @JvmStatic
        fun getInstance(): SdkConfig = instance
    }
}
