/*
 * Persists typed settings as strings through EventDataOperation's config calls, behind one shared
 * adapter. Writes store each value's string form; reads treat a missing, empty or literal "null"
 * entry as absent and return the default. initialize must run before getInstance, which throws
 * otherwise.
 */
package analytics.data

import android.content.Context
import event.EventDataOperation

class EventDataAdapter(context: Context) {

    var storage : EventDataOperation? = EventDataOperation(context.applicationContext)
    var accountId: String = ""

    suspend fun putLong(key: String, value: Long) {
        storage?.insertConfig(key, value.toString())
    }

    suspend fun getLongConfig(key: String, default: Long): Long {
        // A stored value that doesn't parse as a Long, such as "12a", also yields the default.
        return storage?.queryConfig(key)?.takeIf { it.isNotEmpty() && it != "null" }?.toLongOrNull() ?: default
    }

    suspend fun putBoolean(key: String, value: Boolean) {
        storage?.insertConfig(key, value.toString())
    }

    suspend fun putString(key: String, value: String) {
        storage?.insertConfig(key, value)
    }

    suspend fun getBooleanConfig(key: String, default: Boolean): Boolean {
        // Any present value other than exactly "true", such as "TRUE", reads as false rather than
        // the default.
        return storage?.queryConfig(key)?.takeIf { it.isNotEmpty() && it != "null" }?.let { it == "true" } ?: default
    }

    suspend fun getStringConfig(key: String): String {
        return storage?.queryConfig(key)?.takeIf { it.isNotEmpty() && it != "null" } ?: ""
    }

    companion object {
        private var instance : EventDataAdapter? = null

        @Synchronized
        fun initialize(context: Context) : EventDataAdapter {
            if (instance == null) {
                instance = EventDataAdapter(context)
            }
            return instance!!
        }

        fun getInstance() : EventDataAdapter {
            return instance ?: throw IllegalStateException("Call XoxSDK.init first")
        }

        /** Null until [initialize] has run. */
        fun getInstanceOrNull(): EventDataAdapter? = instance
    }
}
