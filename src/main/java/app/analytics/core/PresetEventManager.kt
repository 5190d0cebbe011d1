/*
 * Builds and sends the "#app_install" event from install-referrer details, using one process-wide
 * instance that is created lazily under synchronization. reportPending blocks a new report while
 * one is in flight: it is set before tracking and cleared in the tracker callback, whatever the
 * result code. Only result code 0 also queues a write that records the install event as stored.
 */
package app.analytics.core

import analytics.data.EventDataAdapter
import analytics.data.SetIsAppInstallInsertedLambda
import android.os.SystemClock
import app.config.SdkConfig
import app.taskqueue.asyncSequential
import com.android.installreferrer.api.ReferrerDetails
import java.util.concurrent.atomic.AtomicBoolean
import monitor.TaskQueue
import org.json.JSONObject

class PresetEventManager {
    companion object {
        val lazyInstance: Lazy<PresetEventManager> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            PresetEventManager()
        }
    }

    val reportPending = AtomicBoolean(false)
    var eventStore: EventDataAdapter? = null

    fun reportInstall(details: ReferrerDetails, failureReason: String?) {
        if (reportPending.get()) return
        reportPending.set(true)
        // A null or empty failureReason means success. Any other text puts placeholders in every
        // referrer field: the URL becomes just "cnl=<channel>", both times become 0 and the
        // instant flag becomes false. The reason itself goes into #failed_reason.
        val isSuccess = failureReason.isNullOrEmpty()
        val eventTime = SystemClock.elapsedRealtime()
        val tracker = EventTracker.instance.get()
        val channel = SdkConfig.instance.channel
        val properties = JSONObject().apply {
            put("#referrer_url", if (isSuccess) {
                "${details.installReferrer}&cnl=$channel"
            } else {
                "cnl=$channel"
            })
            put("#referrer_click_time", if (isSuccess) details.referrerClickTimestampSeconds else 0L)
            put("#app_install_time", if (isSuccess) details.installBeginTimestampSeconds else 0L)
            put("#instant_experience_launched", if (isSuccess) details.googlePlayInstantParam else false)
            put("#cnl", channel)
            if (!isSuccess) put("#failed_reason", failureReason)
        }

        tracker.track("#app_install", eventTime, properties){
            code, _ ->
            if(code==0){
                EventDataAdapter.getInstanceOrNull()?.let{
                    TaskQueue.get().asyncSequential(SetIsAppInstallInsertedLambda(it, true))
                }
            }
            reportPending.set(false)
        }
    }
}
