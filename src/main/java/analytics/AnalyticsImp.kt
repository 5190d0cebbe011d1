/*
 * Wraps event and user-property tracking behind a lazily created singleton. Most calls first wait
 * on waitForInitBlocking and then pass work to EventTracker or PropertyManager, or to a worker
 * task through CoreRuntime. Each event is stamped with SystemClock.elapsedRealtime() when the
 * caller acts, before any offloading. init creates the instance, registers session tracking at
 * once, and queues the heavier initialize step on a sequential task.
 */
package analytics

import android.content.Context
import android.os.SystemClock
import app.analytics.core.EventTracker
import app.analytics.core.PropertyManager
import app.tracking.SessionLifecycleObserver
import app.taskqueue.launchSequential
import com.alsazo.analytics.OnDataTowerIdListener
import com.alsazo.quality.PerfLogger
import com.alsazo.quality.QualityAction
import com.alsazo.quality.QualityLog
import analytics.tasks.AnalyticsTask
import analytics.tasks.PropertyEventTask
import config.SdkConfig
import monitor.CoreRuntime
import monitor.TaskMonitor
import validation.PropertyChecker
import org.json.JSONException
import org.json.JSONObject

/**
 * 数据塔数据采集统一封装
 * 使用须知：
 * 首次打开app，使用此类的 init() 进行初始化
 * 使用 getInstance() 获取当前类的实例
 */
class AnalyticsImp private constructor() : AnalyticsBase() {

    override fun fetchDataTowerId(listener: OnDataTowerIdListener?) {
        PropertyManager.getInstance()!!.fetchStid(listener)
    }

    override fun trackTimed(eventName: String?, properties: JSONObject?) {
        // The time is taken here, before offloading, so the task carries the call time and not the
        // moment the worker runs it.
        val eventEndTime = SystemClock.elapsedRealtime()
        CoreRuntime.get().offloadOnWorker(PropertyEventTask(eventName, eventEndTime, this@AnalyticsImp, properties))
    }

    override fun trackMap(eventName: String?, isRealTime: Boolean, properties: Map<String?, Any?>?) {
        try {
            // A null map becomes an empty JSONObject, so the event is still tracked with no
            // properties. An exception from the conversion or from track is logged under code 2001
            // and the event is not retried.
            val propertyJson = JSONObject(properties ?: mapOf<String?, Any?>())
            track(eventName, isRealTime, propertyJson)
        } catch (e: Exception) {
            QualityLog.getInstance().log(2001,
                "event name: " + eventName + ", properties map to json error" + e.stackTraceToString())
        }
    }

    override fun track(eventName: String?, isRealTime: Boolean, data: JSONObject?) {
        waitForInitBlocking()
        val eventEndTime = SystemClock.elapsedRealtime()
        // Real-time events go through track with a null last argument. Others go through send with
        // type "track" and a false flag.
        if (isRealTime) {
            EventTracker.getInstance()!!.track(eventName, eventEndTime, data, null)
        } else {
            EventTracker.getInstance()!!.send(eventName, eventEndTime, "track", false, data)
        }
    }

    @Throws(JSONException::class)
    override fun setKochavaId(customerId: String?) {
        waitForInitBlocking()
        // The return below is a non-local return out of setKochavaId, because apply is inline.
        PropertyManager.getInstance()!!.apply {
            // only an empty id is skipped; null is passed on
            if (customerId != null && customerId.isEmpty()) {
                return
            }
            val eventEndTime = SystemClock.elapsedRealtime()
            EventTracker.getInstance()!!.record("#user_set", eventEndTime, JSONObject().apply {
                // With org.json, putting a null value removes the key, so a null id records
                // "#user_set" with an empty object.
                put("#latest_kochava_id", customerId)
            })
        }
    }

    override fun trackUser(eventName: String?, data: JSONObject?) {
        val eventEndTime = SystemClock.elapsedRealtime()
        val tracker = EventTracker.getInstance()!!
        // Data that fails PropertyChecker is dropped silently. Valid data is sent with type "user"
        // and a true flag.
        if (PropertyChecker.isValid(data)) {
            tracker.send(eventName, eventEndTime, "user", true, data)
        }
    }

    override fun setExternalId(externalId: String?) {
        // Only null is ignored here; an empty string is passed on, unlike the id setters around
        // it.
        if (externalId != null) {
            PropertyManager.getInstance()!!.setExternalId(externalId)
        }
    }

    @Throws(JSONException::class)
    override fun setAppsflyerId(customerId: String?) {
        waitForInitBlocking()
        PropertyManager.getInstance()!!.apply {
            // only an empty id is skipped; null is passed on
            if (customerId != null && customerId.isEmpty()) {
                return
            }
            val eventEndTime = SystemClock.elapsedRealtime()
            EventTracker.getInstance()!!.record("#user_set", eventEndTime, JSONObject().apply {
                put("#latest_appsflyer_id", customerId)
            })
        }
    }

    override fun setCustomerId(customerId: String?) {
        waitForInitBlocking()
        PropertyManager.getInstance()!!.apply {
            // only an empty id is skipped; null is passed on
            if (customerId != null && customerId.isEmpty()) {
                return
            }
            val eventEndTime = SystemClock.elapsedRealtime()
            CoreRuntime.get().offloadOnWorker(AnalyticsTask(eventEndTime, customerId))
        }
    }

    override fun unsetUserProperties(vararg properties: String?) {
        waitForInitBlocking()
        val data = JSONObject()
        // Each name maps to 0. A null name makes put throw, and it is skipped with a stack trace.
        // Duplicates collapse, so ("a", null, "a") gives {"a":0}.
        for (property in properties) {
            try {
                data.put(property, 0)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // When no usable names remain, no "#user_unset" event is sent.
        if (data.length() > 0) {
            trackUser("#user_unset", data)
        }
    }

    companion object {

        /**
         * Volatile, so the double-checked locking in getInstance and init sees a fully built
         * instance.
         */
        @Volatile
        private var instance: AnalyticsImp? = null

        fun getInstance(): AnalyticsBase {
            // 必须先初始化 SdkConfig
            SdkConfig.getInstance()!!
            return instance ?: synchronized(this) {
                instance ?: AnalyticsImp().also { instance = it }
            }
        }

        fun init(context: Context, config: SdkConfig) {
            PerfLogger.record(QualityAction.SDKINITBEGIN)
            if (instance == null) {
                synchronized(this) {
                    instance ?: AnalyticsImp().also { instance = it }
                }
            }

            // Sessions are tracked from the first activity on, so this is not left to the queue.
            SessionLifecycleObserver.register(context)

            // Queued work runs one task at a time. The initStarted flag lets repeated init calls
            // run initialize only once. TaskMonitor start and the end marker still run when
            // initialize is skipped because gaidDisabled is set.
            CoreRuntime.get().launchSequential {
                val initInstance = instance
                if (initInstance != null) {
                    if (!gaidDisabled.get() && !initInstance.initStarted.get()) {
                        initInstance.initStarted.set(true)
                        initInstance.initialize(context)
                    }
                }

                TaskMonitor.getInstance()?.start()
                PerfLogger.record(QualityAction.SDKINITEND)
            }
        }
    }
}
