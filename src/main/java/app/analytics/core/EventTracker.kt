package app.analytics.core

import analytics.calibration.TimeCalibration
import android.os.SystemClock
import app.callback.TrackCallback
import app.tracking.TimedEvent
import app.tracking.TrackEventTask
import monitor.CoreRuntime
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

typealias EventRecorder = EventTracker

/**
 * Builds events on the core queue and hands them to the dispatcher; keeps the event timers.
 */
class EventTracker {

    var dispatcher: EventDispatcher? = null

    private val timedEvents = ConcurrentHashMap<String, TimedEvent>()

    fun get(): EventTracker = this

    /** An app or preset event; names starting with "#user_" are user property operations. */
    fun track(eventName: String?, time: Long, properties: JSONObject?, callback: TrackCallback? = null) {
        val type = if (eventName?.startsWith("#user_") == true) "user" else "track"
        post(eventName, time, type, eventName?.startsWith("#") == true, properties, callback)
    }

    fun trackEvent(eventName: String?, time: Long, properties: JSONObject?, callback: TrackCallback? = null) =
        track(eventName, time, properties, callback)

    fun record(eventName: String?, time: Long, properties: JSONObject?) = track(eventName, time, properties)

    /** isPreset events skip the name and property checks. */
    fun send(eventName: String?, time: Long, type: String, isPreset: Boolean, properties: JSONObject?) =
        post(eventName, time, type, isPreset, properties, null)

    private fun post(name: String?, time: Long, type: String, isPreset: Boolean, properties: JSONObject?, callback: TrackCallback?) {
        CoreRuntime.get().offer(TrackEventTask(this, name, time, type, isPreset, properties, callback))
    }

    /** The event's wall-clock time from its elapsedRealtime, and whether server time corrected it. */
    fun calibrateTime(eventName: String?, time: Long): Pair<Long, Boolean> =
        TimeCalibration.instance.eventTime(time)

    /** Adds the duration of the event's timer, if one runs, and ends that timer. */
    fun appendEventProperties(eventName: String?, target: JSONObject) {
        val timer = timedEvents.remove(eventName ?: return) ?: return
        var duration = timer.duration
        if (!timer.paused) {
            val end = if (timer.endTime > 0) timer.endTime else SystemClock.elapsedRealtime()
            duration += end - timer.startTime
        }
        target.put("#event_duration", duration)
    }

    fun trackTimedEvent(eventName: String, timedEvent: TimedEvent) {
        timedEvents[eventName] = timedEvent
    }

    /** pause stops counting and keeps the time so far; resume counts on from time. */
    fun updateTimedEvent(eventName: String, time: Long, pause: Boolean) {
        val timer = timedEvents[eventName] ?: return
        if (pause && !timer.paused) {
            timer.duration += time - timer.startTime
            timer.paused = true
        } else if (!pause && timer.paused) {
            timer.startTime = time
            timer.paused = false
        }
    }

    fun recordTimestamp(eventName: String?, time: Long) {
        timedEvents[eventName ?: return]?.endTime = time
    }

    companion object {
        @JvmField
        val instance = EventTracker()

        @JvmStatic
        fun getInstance(): EventTracker = instance
    }
}
