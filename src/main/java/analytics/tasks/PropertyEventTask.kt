/*
 * For an event name that EventFilter allows, records its timestamp with EventRecorder and then has
 * the owning AnalyticsImp track it with the given properties. Any exception from either call is
 * logged and swallowed.
 */
package analytics.tasks

import analytics.calibration.EventFilter
import analytics.AnalyticsImp
import app.analytics.core.EventRecorder
import com.alsazo.analytics.utils.LogUtils
import org.json.JSONObject

class PropertyEventTask(private val eventName: String?, private val timestamp: Long, task: AnalyticsImp, private val properties: JSONObject?) : Runnable {
    private val eventOwner: AnalyticsImp = task

    override fun run() {
        try {
            if(EventFilter.isAllowed(eventName)) {
                EventRecorder.instance.recordTimestamp(eventName, timestamp)
                eventOwner.track(eventName, false, properties)
            }
        } catch(e: Exception) { LogUtils.e(e) }
    }
}
