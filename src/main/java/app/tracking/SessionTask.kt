/*
 * Opens or closes a session on a foreground or background change, and updates #is_foreground
 * unless that key is disabled. On foreground it stores the start time and a new random
 * #session_id. It then queues a first-session check, followed on the same queue by the
 * session-start report. On background it tracks #session_end with the elapsed duration.
 * SessionIdClearer is passed as that event's callback.
 */
package app.tracking

import android.os.SystemClock
import analytics.data.IsFirstSessionStartInsertedLambda
import app.analytics.core.EventTracker
import app.analytics.core.PropertyManager
import app.analytics.core.SessionIdClearer
import app.analytics.core.SessionStartReporter
import app.taskqueue.asyncSequentialWrapped
import monitor.TaskScheduler
import java.util.Random
import org.json.JSONObject

internal class SessionTask(
    private val owner: PropertyManager,
    private val isForeground: Boolean,
    private val time: Long,
    private val resumedFromBackground: Boolean,
    private val startReason: String?,
) : Runnable {

    override fun run() {
        val manager = owner
        val foreground = isForeground
        val eventTime = time
        if (!manager.disableList.contains("#is_foreground")) {
            manager.commonProperties.put("#is_foreground", foreground)
        }
        if (foreground) {
            manager.startTime = eventTime
            // 16 random hex digits
            var sid = ""
            // Sixteen passes each append one hex digit from 0 to f, which gives a 16-character id.
            for (i in 0..15) {
                sid += Integer.toString(Random().nextInt(16), 16)
            }
            manager.commonProperties.put("#session_id", sid)
            manager.eventStore.let {
                // onSameQueueThen makes the start report run only after the first-session check
                // has finished on the same sequential queue.
                TaskScheduler.get().asyncSequentialWrapped(IsFirstSessionStartInsertedLambda(it)).onSameQueueThen(
                    SessionStartReporter(
                        eventTime,
                        resumedFromBackground,
                        startReason
                    )
                )
            }
        } else {
            val properties = JSONObject()
            // A startTime of 0 means no session is open, and then #session_end is sent without a
            // duration. Resetting it stops a second background change from reporting the same
            // duration again.
            if (manager.startTime != 0L) {
                properties.put("#session_duration", SystemClock.elapsedRealtime() - manager.startTime)
                manager.startTime = 0L
            }
            EventTracker.getInstance().trackEvent(
                "#session_end",
                eventTime,
                properties,
                SessionIdClearer(manager)
            )
        }
    }
}
