package app.tasks

import android.app.Activity
import android.app.job.JobParameters
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import androidx.lifecycle.DispatchQueue
import androidx.profileinstaller.ProfileInstallerInitializer
import app.analytics.core.EventTracker
import app.analytics.core.PresetEventManager
import app.analytics.core.PropertyManager
import app.taskqueue.getMonitor
import app.http.ResponseCallback
import app.util.device.AppVersion
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.kochava.core.job.job.internal.JobType
import com.kochava.tracker.attribution.InstallAttributionApi
import com.kochava.tracker.attribution.internal.JobRetrieveInstallAttribution
import com.kochava.tracker.deeplinks.DeeplinkApi
import com.kochava.tracker.deeplinks.internal.JobProcessDeferredDeeplink
import com.kochava.tracker.deeplinks.internal.JobProcessStandardDeeplink
import com.kochava.tracker.deviceid.internal.JobRetrieveDeviceId
import com.kochava.tracker.init.InitApi
import com.kochava.tracker.init.internal.JobInitCompleted
import com.kochava.tracker.payload.internal.PayloadApi
import com.kochava.tracker.session.internal.SessionManager
import com.alsazo.analytics.utils.LogUtils
import com.alsazo.quality.QualityLog
import config.SdkConfig
import contract.BaseViewModel
import contract.Event
import contract.State
import kotlinx.coroutines.runBlocking
import lifecycle.ActivityResumeListener
import monitor.MonitorQueue
import monitor.MonitorRegistry
import jobdefinition.JobDefinition
import jobqueue.JobQueue
import jobitem.JobItem
import task.dispatch.TaskManager
import java.util.ArrayList
import java.util.Random
import org.json.JSONObject

// Runs one of several deferred actions, chosen by type, on the given target and argument.
class TaskRunnable(
    val target: Any?,
    val argument: Any?,
    val type: Int
) : Runnable {
    override fun run() {
        // Each type casts target and argument to fixed classes. A mismatched pair throws
        // ClassCastException. Any type outside 0–19 reaches the success callback.
        when (type) {
            0 -> (target as FontResources.TypefaceCallback).onTypefaceRetrieved((argument as Typeface))
            1 -> DispatchQueue.a(target as DispatchQueue, (argument as Runnable))
            2 -> {
                val context = argument as Context
                val handler: Handler = if (Build.VERSION.SDK_INT >= 28) {
                    ProfileInstallerInitializer.b_2.a(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                // The delay is 0–999 ms plus 5000, so the post lands 5000–5999 ms later.
                val delay = Random().nextInt(Math.max(1000, 1))
                handler.postDelayed(androidx.profileinstaller.f_2(context, 0), (delay + 5000).toLong())
            }
            // false tells JobScheduler not to reschedule the job.
            3 -> (target as JobInfoSchedulerService).jobFinished((argument as JobParameters), false)
            4 -> {
                val activity = argument as Activity
                for (listener in target as List<ActivityResumeListener>) {
                    listener.onActivityResumed(activity)
                }
            }
            5 -> {
                val queue = target as JobQueue
                val id = argument as String
                // Runs only once the queue has started. Matching items are gathered in a separate
                // list and removed after the loop, so items is never changed while the iterator
                // walks it.
                synchronized(queue.lock) {
                    if (queue.started) {
                        val removed = ArrayList<JobItem>()
                        val iterator = queue.items.iterator()
                        while (iterator.hasNext()) {
                            val item = iterator.next()
                            if (item.getId() == id) {
                                item.cancel()
                                // A matched OneShot item is dropped for good. A matched Persistent
                                // item is cancelled but kept, and re-initialized against the
                                // controller.
                                if (item.getType() == JobType.OneShot) {
                                    removed.add(item)
                                } else if (item.getType() == JobType.Persistent) {
                                    item.initialize(queue.controller)
                                }
                            }
                        }
                        queue.items.removeAll(removed)
                    }
                }
            }
            6 -> {
                val queue = target as JobQueue
                val definition = argument as JobDefinition
                synchronized(queue.lock) {
                    // The old definition with the same id is removed first, so at most one
                    // definition per id stays in the list.
                    queue.removeDefinition(definition.getId())
                    queue.definitions.add(definition)
                    // This return leaves run() entirely. Before the queue starts, the definition
                    // is only stored and is neither initialized nor processed.
                    if (!queue.started) {
                        return
                    }
                    definition.initialize(queue.controller)
                }
                // Processing happens after the lock is released. Only a started queue reaches this
                // point.
                queue.processDefinitions()
                queue.processItems()
            }
            7 -> {
                val queue = target as JobQueue
                val item = argument as JobItem
                synchronized(queue.lock) {
                    queue.addItem(item)
                    // As with definitions, an item added before start is stored but not
                    // initialized or processed.
                    if (!queue.started) {
                        return
                    }
                    item.initialize(queue.controller)
                }
                queue.processDefinitions()
                queue.processItems()
            }
            8 -> {
                val manager = target as TaskManager
                val task = argument as Runnable
                // Catching Throwable keeps any failure from escaping run(). It is passed, together
                // with the current thread, to reportUncaughtException.
                try {
                    task.run()
                } catch (e: Throwable) {
                    manager.reportUncaughtException(Thread.currentThread(), e)
                }
            }
            9 -> JobRetrieveInstallAttribution.j(target as JobRetrieveInstallAttribution, (argument as InstallAttributionApi))
            10 -> JobProcessDeferredDeeplink.j(target as JobProcessDeferredDeeplink, (argument as DeeplinkApi))
            11 -> JobProcessStandardDeeplink.k(target as JobProcessStandardDeeplink, (argument as DeeplinkApi))
            12 -> JobRetrieveDeviceId.j(target as JobRetrieveDeviceId, (argument as String))
            13 -> JobInitCompleted.j(target as JobInitCompleted, (argument as InitApi))
            14 -> SessionManager.c(target as SessionManager, (argument as PayloadApi))
            // LiveData.setValue must run on the main thread.
            15 -> (target as BaseViewModel<State, Event>).stateLiveData.setValue((argument as State))
            16 -> (target as BaseViewModel<State, Event>).eventLiveData.setValue((argument as Event))
            17 -> {
                val pm=target as PresetEventManager
                val context=argument as Context
                val eventStore = pm.eventStore
                // Without an event store, the install referrer check is skipped. The property
                // tracking below still runs.
                if (eventStore != null) {
                    MonitorRegistry.get().getMonitor { eventStore.isAppInstallInserted() }
                        .start { pm.checkInstallReferrer(context) }
                }
                val startSymbolTime: Long = SystemClock.elapsedRealtime()
                val uh = EventTracker.getInstance()
                // Keys in the disable list are left out. #latest_debug is always sent.
                val disableList: MutableList<String> = PropertyManager.getInstance().disableList.toMutableList()
                val userSetProperties = LinkedHashMap<String, Any?>()
                userSetProperties["#latest_debug"] = SdkConfig.getInstance().debug
                if (!disableList.contains("#latest_app_version_name")) {
                    userSetProperties["#latest_app_version_name"] = AppVersion.getVersionName(context)
                }
                if (!disableList.contains("#latest_app_version_code")) {
                    userSetProperties["#latest_app_version_code"] = AppVersion.getVersionCode(context)
                }
                uh.track("#user_set", startSymbolTime, JSONObject(userSetProperties))
                val pT: Long = SystemClock.elapsedRealtime()
                val orgData = JSONObject(PropertyManager.getInstance().activeProperties.toMutableMap())
                val pM = PropertyManager.getInstance()
                // #active_sdk_type is added only when the value is non-null and its string form is
                // non-empty. The same rule applies to the version name.
                val sdkType = pM.commonProperties.toMutableMap()["#sdk_type"]
                if (sdkType != null) {
                    val value = sdkType.toString()
                    if (value.isNotEmpty()) {
                        orgData.put("#active_sdk_type",value)
                    }
                }
                val sdkVersionName = pM.commonProperties.toMutableMap()["#sdk_version_name"]
                if (sdkVersionName != null) {
                    val value = sdkVersionName.toString()
                    if (value.isNotEmpty()) {
                        orgData.put("#active_sdk_version_name",value)
                    }
                }
                EventTracker.getInstance().track("#user_set_once", pT, orgData)
            }
            18 -> {
                val pm=target as PresetEventManager
                val irc=argument as InstallReferrerClient
                // If reportInstall or endConnection throws, the install is reported again with the
                // exception message appended, so reportInstall can run twice.
                try {
                    val ir = ReferrerDetails(null)
                    pm.reportInstall(ir, "onInstallReferrerServiceDisconnected")
                    irc.endConnection()
                } catch (e: Exception) {
                    val ir = ReferrerDetails(null)
                    pm.reportInstall(ir, "onInstallReferrerServiceDisconnected,Exception: ${e.message}")
                }
            }
            19 -> {
                val pm = target as PropertyManager
                val context = argument as Context
                var initWithStid = false

                // runBlocking blocks the calling thread until fetchStid returns. A non-empty
                // result is stored as gaId and reported as ready, and the computed fallback
                // further down is then skipped.
                val notUsedResult: String? = runBlocking { pm.fetchStid() }
                if (!notUsedResult.isNullOrEmpty()) {
                    pm.gaId = notUsedResult
                    initWithStid = true
                    pm.onStidReady(notUsedResult)
                }

                var advertisingId = ""
                try {
                    // Any failure while reading the ad info leaves advertisingId empty, which
                    // sends it down the Android ID path.
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    advertisingId = adInfo.id ?: ""
                    pm.isLimitAdTracking = adInfo.isLimitAdTrackingEnabled
                } catch (e: Exception) {
                    // GAID 获取失败 → AIDIv2 为空
                    advertisingId = ""
                }
                try {
                    // With no usable advertising ID, or with limited ad tracking, the Android ID
                    // is used instead. If reading it fails, an empty string is stored and used.
                    if (advertisingId.isEmpty() || pm.isLimitAdTracking ||
                        TextUtils.equals(advertisingId, "00000000-0000-0000-0000-000000000000")
                    ) {
                        MonitorQueue.getInstance()?.checkAdTracking(context)

                        var androidId = ""
                        try {
                            androidId = Settings.Secure.getString(context.contentResolver, "android_id")
                        } catch (e: Exception) {
                            LogUtils.e(e)
                        }
                        pm.setAndroidId(androidId)
                        advertisingId = androidId
                    } else {
                        pm.aidiv2 = advertisingId
                    }

                    // STID 未获取到 → 用 AIDIv2 兜底
                    if (!initWithStid){
                        pm.onStidReady(pm.computeStid(advertisingId))
                    }
                } catch (e: Exception) {
                    // Failures in the fallback path are reported under code 1003 and are not
                    // rethrown.
                    QualityLog.getInstance().reportError(1003, e.message, "throw exception when sdk init ")
                }
            }
            else -> ResponseCallback.deliverSuccess(target as ResponseCallback, argument)
        }
    }
}
