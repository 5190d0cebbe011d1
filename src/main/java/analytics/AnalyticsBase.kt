package analytics

import analytics.data.EventDataAdapter
import android.content.Context
import android.os.SystemClock
import app.analytics.core.EventDispatcher
import app.analytics.core.EventTracker
import app.analytics.core.EventUploadManager
import app.analytics.core.PresetEventManager
import app.analytics.core.PropertyManager
import app.tasks.TaskRunnable
import com.alsazo.analytics.OnDataTowerIdListener
import config.SdkConfig
import monitor.CoreRuntime
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The SDK's API: events, timers, user properties and ids. initialize joins the parts once.
 */
abstract class AnalyticsBase {

    val initStarted = AtomicBoolean(false)
    private val initLatch = CountDownLatch(1)

    abstract fun fetchDataTowerId(listener: OnDataTowerIdListener?)
    abstract fun trackTimed(eventName: String?, properties: JSONObject?)
    abstract fun trackMap(eventName: String?, isRealTime: Boolean, properties: Map<String?, Any?>?)
    abstract fun track(eventName: String?, isRealTime: Boolean, data: JSONObject?)
    abstract fun setKochavaId(customerId: String?)
    abstract fun trackUser(eventName: String?, data: JSONObject?)
    abstract fun setExternalId(externalId: String?)
    abstract fun setAppsflyerId(customerId: String?)
    abstract fun setCustomerId(customerId: String?)
    abstract fun unsetUserProperties(vararg properties: String?)

    /**
     * Opens the event store, collects the properties, gives the tracker its dispatcher and
     * uploader, tracks sessions, starts the install check, then lets waiting callers on.
     */
    suspend fun initialize(context: Context) {
        try {
            val config = SdkConfig.getInstance()
            val adapter = EventDataAdapter.initialize(context)
            val manager = PropertyManager.instance
            manager.init(context, config)
            setSuperProperties(config.commonProperties)
            EventTracker.instance.dispatcher = EventDispatcher(adapter, EventUploadManager(adapter))
            val presets = PresetEventManager.lazyInstance.value
            presets.eventStore = adapter
            CoreRuntime.get().offer(TaskRunnable(presets, context, 17))
        } finally {
            initLatch.countDown()
        }
    }

    /** Waits until initialize has run, once it has been started. */
    fun waitForInitBlocking() {
        if (initStarted.get()) initLatch.await()
    }

    /** The SDK's own preset events: no name or property checks. */
    fun trackInternal(eventName: String?, properties: JSONObject?) {
        waitForInitBlocking()
        EventTracker.getInstance().send(eventName, SystemClock.elapsedRealtime(), "track", true, properties)
    }

    /** Super properties go into the properties of every later track event. */
    fun setSuperProperties(properties: JSONObject?) {
        if (properties == null || properties.length() == 0) return
        val copy = JSONObject(properties.toString())
        CoreRuntime.get().offer(Runnable {
            for (key in copy.keys()) PropertyManager.instance.commonProperties[key] = copy.get(key)
        })
    }

    companion object {
        /** Set before init to keep the SDK from collecting and tracking. */
        val gaidDisabled = AtomicBoolean(false)
    }
}
