package app.tracking

import analytics.calibration.EventValidator
import analytics.calibration.TimeCalibration
import app.analytics.core.EventTracker
import app.analytics.core.PropertyManager
import app.callback.TrackCallback
import app.util.device.JsonUtils
import com.alsazo.analytics.utils.LogUtils
import com.alsazo.quality.QualityLog
import java.security.SecureRandom
import org.json.JSONObject

/**
 * Builds one event record and hands it to the dispatcher. It runs these steps: validation (preset
 * events skip it), time calibration, and the event header built from user properties. For "track"
 * events it then merges common, per-event and caller properties. Last it wraps the record with
 * calibration metadata, enqueues it and flushes. Any exception is logged, reported as 2001 and
 * passed to the callback.
 */
internal class TrackEventTask(
    val owner: EventTracker,
    val eventName: String?,
    val time: Long,
    val type: String,
    val isPreset: Boolean,
    var properties: JSONObject?,
    val callback: TrackCallback?,
) : Runnable {
    override fun run() {
        try {
            // Only events that are not preset events are validated. An invalid name or invalid
            // properties gives the callback 2012, and nothing is enqueued.
            if (!isPreset) {
                if (!(EventValidator.isValidEventName(eventName) && EventValidator.isValidProperties(
                        properties
                    ))
                ) {
                    callback?.invoke(2012, "event illegal")
                    return
                }
            }

            val timeCalibrated: Boolean
            val eventTime: Long
            // calibrateTime returns the time to record and whether calibration was applied. The
            // flag goes to time_calibrated.
            val pair: Pair<Long, Boolean> = owner.calibrateTime(eventName, time)
            eventTime = pair.first
            timeCalibrated = pair.second
            val eventInfo =
                JSONObject(PropertyManager.getInstance().userProperties.toMutableMap()).apply {
                    put("#event_time", eventTime)
                    put("#event_name", eventName)
                    put("#event_type", type)
                    // A random long is turned into decimal with the minus sign removed, so -42 and
                    // 42 both give "42".
                    put("#event_syn", SecureRandom().nextLong().toString().replace("-", ""))
                }
            if (type == "track") {
                // For track events the properties are rebuilt, starting from the common
                // properties. appendEventProperties adds per-event entries, and JsonUtils.merge
                // folds in the caller's properties. The field then holds the merged object.
                properties = JSONObject(PropertyManager.getInstance().commonProperties.toMutableMap()).apply {
                    owner.appendEventProperties(eventName, this)
                    JsonUtils.merge(properties, this, null)
                }
            }
            eventInfo.put("properties", properties)

            val eventInfoWrapped = JSONObject().apply {
                put("body", eventInfo)
                put("time_calibrated", timeCalibrated)
                put("time_device", System.currentTimeMillis())
                put(
                    "time_session_id",
                    TimeCalibration.instance.uuid
                )
            }

            // If dispatcher is null, nothing is enqueued and the callback is never invoked.
            owner.dispatcher?.enqueue(eventName, eventInfoWrapped, eventInfo.optString("#event_syn"), callback)

            owner.dispatcher?.flush()
        } catch (e: Exception) {
            // Any failure while building the event ends here. It is reported under 2001 with the
            // event name, and the callback gets the same code.
            LogUtils.e(e)
            QualityLog.getInstance().report(
                2001,
                "trackEvent&&$eventName&& ${e.message}",
                " throw exception when generate event info "
            )
            callback?.invoke(2001, " throw exception when generate event info ")
        }
    }
}
