/*
 * Runs one of several small jobs chosen by an integer type code. Types 0 to 2 are event-timing
 * operations on EventRecorder. Type 3 sends a user property event carrying a Firebase IID. Any
 * other code shows a speed-test result in a dialog. The event-timing branches check EventFilter
 * first and log exceptions rather than propagating them.
 */
package analytics.tasks

import analytics.calibration.EventFilter
import app.analytics.core.EventRecorder
import app.analytics.core.EventTracker
import app.tracking.TimedEvent
import com.xaitech.orange.R
import com.alsazo.analytics.utils.LogUtils
import dialog.SpeedTestDialog
import org.json.JSONObject

/**
 * The payload's type depends on type: String for 0–2, nullable String for 3, and SpeedTestDialog
 * otherwise. The casts run before any try, so a mismatched payload throws out of run.
 */
class AnalyticsTask(private val payload: Any?, private val timestamp: Long, private val type: Int) : Runnable {
    override fun run() {
        // type selects which task this runnable performs
        when(type) {
            0 -> {
                val eventName = payload as String
                try {
                    if(EventFilter.isAllowed(eventName)) {
                        // Type 0 registers a TimedEvent built from timestamp under the event name.
                        EventRecorder.instance.trackTimedEvent(eventName, TimedEvent(timestamp))
                    }
                } catch(e: Exception) { LogUtils.e(e) }
            }
            1 -> {
                val eventName = payload as String
                try {
                    if(EventFilter.isAllowed(eventName)) {
                        // Types 1 and 2 differ only in the boolean passed to updateTimedEvent
                        // along with timestamp.
                        EventRecorder.instance.updateTimedEvent(eventName, timestamp, true)
                    }
                } catch(e: Exception) { LogUtils.e(e) }
            }
            2 -> {
                val eventName = payload as String
                try {
                    if(EventFilter.isAllowed(eventName)) {
                        EventRecorder.instance.updateTimedEvent(eventName, timestamp, false)
                    }
                } catch(e: Exception) { LogUtils.e(e) }
            }
            3 -> {
                val firebaseIid = payload as String?
                val tracker = EventTracker.instance
                val properties = JSONObject()
                properties.put("#latest_firebase_iid", firebaseIid)
                // With a null IID, JSONObject.put removes the key, so the #user_set event is sent
                // with empty properties.
                tracker.trackEvent("#user_set", timestamp, properties)
            }
            else -> {
                val dialog = payload as SpeedTestDialog
                // Only a dialog that is still showing is updated; timestamp is formatted into
                // test_success as the result value.
                if(dialog.isShowing) {
                    dialog.testing = false
                    dialog.tvTitle.setText(R.string.test_result)
                    dialog.tvTips.setText(dialog.context.resources.getString(R.string.test_success, timestamp.toString()))
                    dialog.tvEnter.setText(R.string.retry)
                }
            }
        }
    }
    /**
     * Builds the type-3 task from a timestamp and a possibly null IID.
     */
    constructor(timestamp: Long, payload: String?) : this(payload, timestamp, 3)
}
