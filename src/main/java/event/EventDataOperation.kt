/*
 * Stores key/value config entries and hashed event records in a Room-backed database, and reports
 * each caught exception to QualityLog with a numeric code instead of rethrowing it. insertEvent
 * keeps a running event count in eventCount, which it loads once from queryEventCount. Before each
 * write, it trims the oldest 2500 rows once that count reaches 5000. Each event is saved as its
 * JSON text, a tab and the text's hashCode, and extractEventData splits that form back apart and
 * checks the hash.
 */
package event

import android.content.Context
import android.text.TextUtils
import com.alsazo.analytics.data.room.XoxAnalyticsDB
import com.alsazo.analytics.utils.LogUtils
import com.alsazo.quality.QualityLog
import app.config.ConfigItem
import app.config.EventRecord
import org.json.JSONObject

class EventDataOperation(mContext: Context) {

    /**
     * The value -1 marks the count as not yet loaded, so insertEvent fills it on its first call
     * and afterwards adjusts it locally without querying again.
     */
    var eventCount = -1
    var database: XoxAnalyticsDB? = XoxAnalyticsDB.getInstance(mContext)
    private val tag = "EventDataOperation"

    suspend fun insertConfig(key: String, value: String?) {
        // A null value is skipped, so no row is written or updated.
        value?: return
        try {
           database?.configDao()?.let { configDao ->
               if (configDao.queryConfigCount(key) > 0) {
                   configDao.updateConfig(key, value)
               } else {
                   configDao.insertConfig(ConfigItem(key = key, value = value))
               }
           }
        } catch (exception: Exception) {
            QualityLog.getInstance().report(2003, "insertConfig：$key ${exception.message}", "insert data failed ")
        }
    }

    suspend fun queryConfig(key: String): String? {
       return try {
            // Yields null when the database or DAO is missing, as well as on a caught exception.
            database?.configDao()?.queryConfig(key)
        } catch (exception: Exception) {
            QualityLog.getInstance().report(2010, "queryConfig: $key ${exception.message}")
            null
        }
    }

    // Stored event data is "<payload>\t<payload hash>"; returns the payload, or "" if the hash does not match.
    fun extractEventData(eventData: String): String {
        try {
            if (TextUtils.isEmpty(eventData)) {
                return ""
            }
            val index = eventData.indexOf("\t")
            return if (index > -1) {
                var payload = eventData.substring(0, index)
                // Drops the leading tab so that hash holds only the digits; for example,
                // "{"a":1}\t12345" gives payload "{"a":1}" and hash "12345".
                val hash = eventData.substring(index).replaceFirst("\t".toRegex(), "")
                try {
                    // An empty part or a mismatched hash yields "", while input with no tab is
                    // returned unchanged.
                    if (TextUtils.isEmpty(payload) || TextUtils.isEmpty(hash) || hash != payload.hashCode().toString()) {
                        payload = ""
                    }
                } catch (e:Exception) {
                    // ignore
                }
                payload
            } else
                eventData
        } catch (e: Exception) {
            return eventData
        }
    }


    suspend fun insertEvent(data: JSONObject, eventSyn: String): Int {
        val used = try {
            if (eventCount < 0) {
                eventCount = queryEventCount()
            }

            // With a cached count of 5000, the oldest 2500 rows are deleted and the cache drops to
            // 2500 before the new row is added.
            if (eventCount >= 5000) {
                LogUtils.d(tag, "There is not enough space left on the device to store events, so will delete 2500 oldest events")
                try {
                    database?.eventDao()?.deleteOldestEvents(2500)
                    if (eventCount != 0) {
                        eventCount -= 2500
                    }
                } catch (e: Exception) {
                    QualityLog.getInstance().report(2013, e.message, "throw exception when delete data ")
                }
            }
            true
        } catch (e: Exception) {
            QualityLog.getInstance().report(2004, e.message, "data counts over 500 ")
            false
        }
        // The method returns -2 if the count or trim step threw, 0 on success, -1 when the DAO
        // returns -1, and -3 when the insert threw.
        if (!used) {
            return -2
        }

        return try {
            val result = database?.eventDao()?.let { eventDao ->
                val currentTimeMillis = System.currentTimeMillis()
                // Builds the payload-tab-hash format that extractEventData expects.
                val eventData = data.toString() + "\t" + data.toString().hashCode()
                eventDao.insertEvent(
                    EventRecord(
                        eventSyn = eventSyn,
                        eventData = eventData,
                        timestamp = currentTimeMillis
                    )
                )
            }
            // A null result, which means there was no database or DAO, is also counted and returns
            // 0.
            if (result == null || result != -1L) {
                eventCount++
                0
            } else {
                -1
            }
        } catch (e: Exception) {
            QualityLog.getInstance().report(2005, e.message, "throw exception when insert data ")
            -3
        }
    }

    fun queryEventCount(): Int {
        var count = 0
        try {
            // Falls back to 0 when the DAO is unavailable or an exception is caught, and
            // insertEvent then caches that 0 as its starting count.
            count = database?.eventDao()?.queryEventCount() ?: 0
        } catch (e: Exception) {
            QualityLog.getInstance().report(2010, e.message)
        }
        return count
    }
}
