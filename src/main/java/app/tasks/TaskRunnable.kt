/*
 * Dispatches a numeric type code to one of several fixed actions on a stored target and argument:
 * delivering a typeface to a font callback, passing an activity resume to listeners, pushing a
 * state or event into a view model's live data, sending preset user-property events, reporting a
 * disconnected install-referrer service, and resolving device identifiers. The target and argument
 * are captured at construction and only read when run() executes, so each action runs on whatever
 * thread executes this Runnable. The identifier path blocks that thread on a coroutine, then uses
 * either a stored value or one computed from the advertising or Android ID.
 */
package app.tasks

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import analytics.data.IsAppInstallInsertedLambda
import androidx.core.content.res.ResourcesCompat
import app.analytics.core.InstallReferrerCheck
import app.analytics.core.EventTracker
import app.analytics.core.PresetEventManager
import app.analytics.core.PropertyManager
import app.taskqueue.getMonitor
import app.util.device.AppVersion
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.gms.ads.identifier.AdvertisingIdClient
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
import org.json.JSONObject

// Runs one of several deferred actions, chosen by type, on the given target and argument.
class TaskRunnable(
    val target: Any?,
    val argument: Any?,
    val type: Int
) : Runnable {
    override fun run() {
        // Each type casts target and argument to fixed classes. A mismatched pair throws
        // ClassCastException. Any other type does nothing.
        when (type) {
            0 -> (target as ResourcesCompat.FontCallback).onFontRetrieved((argument as Typeface))
            4 -> {
                val activity = argument as Activity
                // Listeners are called in list order with the same activity, and an empty list
                // does nothing.
                for (listener in target as List<ActivityResumeListener>) {
                    listener.onActivityResumed(activity)
                }
            }
            // LiveData.setValue requires the main thread, so types 15 and 16 only work when this
            // Runnable runs there.
            15 -> (target as BaseViewModel<State, Event>).stateLiveData.setValue((argument as State))
            16 -> (target as BaseViewModel<State, Event>).eventLiveData.setValue((argument as Event))
            17 -> {
                val pm=target as PresetEventManager
                val context=argument as Context
                val eventStore = pm.eventStore
                if (eventStore != null) {
                    // The referrer check is chained only when an event store exists; without one
                    // it is skipped and the property events below are still sent.
                    MonitorRegistry.get().getMonitor(IsAppInstallInsertedLambda(eventStore))
                        .onSameQueueThen(InstallReferrerCheck(pm, context))
                }
                val userSetTime: Long = SystemClock.elapsedRealtime()
                val eventTracker = EventTracker.getInstance()
                // Keys in this list suppress the matching version property, for example a list
                // holding "#latest_app_version_code" leaves only #latest_debug and the version
                // name.
                val disableList: MutableList<String> = PropertyManager.getInstance().disableList.toMutableList()
                val userSetProperties = LinkedHashMap<String, Any?>()
                // The debug flag is added whatever the disable list holds.
                userSetProperties["#latest_debug"] = SdkConfig.getInstance().isDebug
                if (!disableList.contains("#latest_app_version_name")) {
                    userSetProperties["#latest_app_version_name"] = AppVersion.getVersionName(context)
                }
                if (!disableList.contains("#latest_app_version_code")) {
                    userSetProperties["#latest_app_version_code"] = AppVersion.getVersionCode(context)
                }
                eventTracker.track("#user_set", userSetTime, JSONObject(userSetProperties))
                // elapsedRealtime counts time since boot, not wall-clock time, and each event
                // takes its own reading.
                val userSetOnceTime: Long = SystemClock.elapsedRealtime()
                // The active properties are copied into a new JSONObject, so the puts below change
                // this copy and not the manager's map.
                val userSetOnceProperties = JSONObject(PropertyManager.getInstance().activeProperties.toMutableMap())
                val propertyManager = PropertyManager.getInstance()
                val sdkType = propertyManager.commonProperties.toMutableMap()["#sdk_type"]
                // A null or empty value leaves the key out, and any other value is stored through
                // toString.
                if (sdkType != null) {
                    val value = sdkType.toString()
                    if (value.isNotEmpty()) {
                        userSetOnceProperties.put("#active_sdk_type",value)
                    }
                }
                val sdkVersionName = propertyManager.commonProperties.toMutableMap()["#sdk_version_name"]
                if (sdkVersionName != null) {
                    val value = sdkVersionName.toString()
                    if (value.isNotEmpty()) {
                        userSetOnceProperties.put("#active_sdk_version_name",value)
                    }
                }
                EventTracker.getInstance().track("#user_set_once", userSetOnceTime, userSetOnceProperties)
            }
            18 -> {
                val pm=target as PresetEventManager
                val irc=argument as InstallReferrerClient
                try {
                    // Both paths report an empty ReferrerDetails; if reportInstall itself throws,
                    // endConnection is skipped and the install is reported a second time with the
                    // exception text.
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
                // result is stored as storedStid and reported as ready, and the computed fallback
                // further down is then skipped.
                val storedStid: String? = runBlocking { pm.fetchStid() }
                if (!storedStid.isNullOrEmpty()) {
                    pm.storedStid = storedStid
                    pm.userProperties["#stid"] = storedStid
                    initWithStid = true
                    pm.onStidReady(storedStid)
                }

                var advertisingId = ""
                try {
                    // On failure, advertisingId stays empty and isLimitAdTracking keeps whatever
                    // value it held before.
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    advertisingId = adInfo.id ?: ""
                    pm.isLimitAdTracking = adInfo.isLimitAdTrackingEnabled
                } catch (e: Exception) {
                    // GAID 获取失败 → AIDIv2 为空
                    advertisingId = ""
                }
                try {
                    // Any one of the three conditions selects the Android ID; with ad tracking
                    // limited, even a valid advertising ID is dropped and aidiv2 is left unset.
                    if (advertisingId.isEmpty() || pm.isLimitAdTracking ||
                        TextUtils.equals(advertisingId, "00000000-0000-0000-0000-000000000000")
                    ) {
                        MonitorQueue.getInstance()?.checkAdTracking(context)

                        var androidId = ""
                        try {
                            // If this lookup throws, androidId stays empty and that empty value
                            // becomes the input to computeStid.
                            androidId = Settings.Secure.getString(context.contentResolver, "android_id")
                        } catch (e: Exception) {
                            LogUtils.e(e)
                        }
                        pm.setAndroidId(androidId)
                        // The Android ID replaces advertisingId so the fallback below is computed
                        // from it.
                        advertisingId = androidId
                    } else {
                        pm.aidiv2 = advertisingId
                    }

                    // STID 未获取到 → 用 AIDIv2 兜底
                    if (!initWithStid){
                        // onStidReady therefore fires at most once per run: either with the stored
                        // value above or here.
                        pm.onStidReady(pm.computeStid(advertisingId))
                    }
                } catch (e: Exception) {
                    // Any exception in this block, including one from computeStid or onStidReady,
                    // is logged and swallowed, so with no stored value onStidReady may never be
                    // called.
                    QualityLog.getInstance().reportError(1003, e.message, "throw exception when sdk init ")
                }
            }
        }
    }
}
