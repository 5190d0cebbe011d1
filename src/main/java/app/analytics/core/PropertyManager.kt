/*
 * Gathers event properties and keeps them in three maps: user identity properties, common
 * properties, and their "#active_" counterparts. init must run first: it opens the event store,
 * loads the preset blacklist, runs calibration and fills the property maps. It then queues a
 * background task, schedules a delayed main-thread runnable and registers a network listener.
 * Every map write is gated by disableList, so that list has to be loaded before any collection.
 * Identity values enter userProperties, and Android ID and GAID are also sent as a
 * "#user_set_once" event. STID work is handed to the shared event queue and then back to the main
 * thread.
 */
package app.analytics.core

import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.Surface
import android.view.WindowManager
import analytics.calibration.CalibrationManager
import analytics.calibration.Sha1Hasher
import analytics.calibration.VendorRegistry
import analytics.data.EventDataAdapter
import androidx.core.os.ConfigurationCompat
import app.tasks.TaskRunnable
import app.tracking.DataTowerIdTask
import app.tracking.NetworkChangeListener
import app.tracking.SessionTask
import app.tracking.StringCallbackTask
import app.util.device.AppVersion
import app.util.device.DelayedRunnable
import app.util.device.DeviceIdHolder
import app.util.device.DeviceIdTimeout
import app.util.device.DeviceStats
import app.util.device.SystemPropertyReader
import com.alsazo.analytics.OnDataTowerIdListener
import com.alsazo.analytics.utils.LogUtils
import com.alsazo.analytics.utils.NetworkUtil
import com.alsazo.quality.QualityAction
import com.alsazo.quality.QualityLog
import com.alsazo.quality.QualityMonitor
import d.SdkConfig
import monitor.CoreRuntime
import org.json.JSONObject
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.coroutineScope

/**
 * 事件属性管理器 — 采集、存储和管理事件附加属性。
 *
 * 功能：
 * - 用户属性管理（#stid / #android_id / #gaid）
 * - 公共静态属性采集（设备信息、网络信息等）
 * - 动态属性采集（内存、存储等）
 * - 预置属性黑名单管理
 * - 标定服务触发
 * - 设备 ID 监听器管理
 */
class PropertyManager {

    companion object {
        /**
         * Renames the property getter to lazyInstance for Java callers, because its default name
         * getInstance would clash with the getInstance() function below in the JVM signature.
         */
        @get:JvmName("lazyInstance")
        val instance: PropertyManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            PropertyManager()
        }

        /**
         * Returns the same lazily created instance; the SYNCHRONIZED lazy lets concurrent first
         * calls build only one PropertyManager.
         */
        fun getInstance(): PropertyManager = instance
    }

    // ========== 运行时数据 ==========

    lateinit var eventStore: EventDataAdapter

    /**
     * Property keys that must not be written; every map write below checks it, so
     * loadPresetProperties has to fill it before collection runs.
     */
    val disableList = java.util.ArrayList<String>()

    var startTime: Long = 0
    var gaidDisabled = false
    /**
     * Identity values such as #stid, #android_id, #gaid and #external_id, keyed by property name.
     */
    var userProperties: MutableMap<String, Any> = LinkedHashMap()
    /**
     * Static properties under plain keys; collectCommonProperties writes each value here and also
     * into activeProperties under an "#active_" key, with each key checked against disableList on
     * its own.
     */
    var commonProperties: MutableMap<String, Any> = LinkedHashMap()
    var activeProperties: MutableMap<String, Any> = LinkedHashMap()

    /**
     * A concurrent queue, so listeners can be added and drained from different threads without
     * extra locking.
     */
    val idListeners = ConcurrentLinkedQueue<OnDataTowerIdListener>()

    // ========== 初始化 ==========

    /**
     * 初始化：采集所有属性并注册监听器。
     */
    suspend fun init(context: Context, config: SdkConfig) {
        try {
            // Must come first because later steps pass eventStore along; if it throws, the catch
            // below skips every remaining step.
            eventStore = EventDataAdapter.initialize(context)

            // Loaded before calibration and collection, since both consult disableList and would
            // otherwise write blacklisted keys.
            loadPresetProperties(context)

            // 标定服务
            CalibrationManager.calibrate(context, eventStore, userProperties, disableList)

            // 公共静态属性采集
            collectCommonProperties(context, config)

            // Marks the start of STID retrieval; onStidReady records the matching end action.
            QualityMonitor.onAction(QualityAction.GETSTIDBEGIN, System.currentTimeMillis())

            // 动态属性采集
            val eventQueue = CoreRuntime.getEventQueue()
            // Runs on the shared event queue rather than inline, so init returns without waiting
            // for it.
            eventQueue.enqueue(TaskRunnable(this, context, 19))

            // 在主线程的 Looper 上延迟 500ms 执行
            val holder = DeviceIdHolder()
            val timeout = DeviceIdTimeout(holder)
            val handler = Handler(Looper.getMainLooper())
            // The holder and timeout are handed to a runnable that fires on the main thread 500 ms
            // after this call.
            handler.postDelayed(DelayedRunnable(handler, timeout), 500L)

            // 网络变化监听
            NetworkUtil.getMonitor(context).addListener(
                NetworkChangeListener(this)
            )

        } catch (e: Exception) {
            // Any failure is only logged; steps after the failing one are not run and no error
            // reaches the caller.
            LogUtils.e(e)
        }
    }

    // ========== 公共属性采集 ==========

    /**
     * 采集公共静态属性（设备信息、网络信息等）。
     */
    fun collectCommonProperties(context: Context, config: SdkConfig) {
        // 网络运营商 MCC
        val networkOperator = (context.getSystemService(Context.TELEPHONY_SERVICE)
                as TelephonyManager).networkOperator
        // Takes the first three digits of the operator code, so "310260" gives the MCC "310". A
        // null or shorter value yields "" and no property is set.
        val mcc = if (networkOperator != null && networkOperator.length >= 3) networkOperator.substring(0, 3) else ""
        if (mcc.isNotEmpty()) {
            if (!disableList.contains("#mcc")) commonProperties["#mcc"] = mcc
            if (!disableList.contains("#active_mcc")) activeProperties["#active_mcc"] = mcc
        }

        // 网络运营商 MNC
        val operator = (context.getSystemService(Context.TELEPHONY_SERVICE)
                as TelephonyManager).networkOperator
        // Takes everything after the MCC, so "310260" gives "260". An operator of exactly three
        // characters gives "" and is skipped.
        val mnc = if (operator != null && operator.length >= 3) operator.substring(3) else ""
        if (mnc.isNotEmpty()) {
            if (!disableList.contains("#mnc")) commonProperties["#mnc"] = mnc
            if (!disableList.contains("#active_mnc")) activeProperties["#active_mnc"] = mnc
        }

        // 系统国家代码
        var countryIso = (context.getSystemService(Context.TELEPHONY_SERVICE)
                as TelephonyManager).simCountryIso
        // With no SIM country, falls back to the first system locale's country, or to the default
        // locale if that lookup throws.
        if (TextUtils.isEmpty(countryIso)) {
            val locale: Locale = try {
                ConfigurationCompat.getLocales(Resources.getSystem().configuration).get(0)
            } catch (e: Exception) {
                Locale.getDefault()
            }
            countryIso = locale.country
        }
        val country = if (!TextUtils.isEmpty(countryIso)) {
            // Uppercased with Locale.US so the result does not depend on the device locale's
            // casing rules; "us" becomes "US".
            countryIso.uppercase(Locale.US)
        } else {
            ""
        }
        if (country.isNotEmpty()) {
            if (!disableList.contains("#os_country_code")) commonProperties["#os_country_code"] = country
            if (!disableList.contains("#active_os_country_code")) activeProperties["#active_os_country_code"] = country
        }

        // 语言
        val lang = Locale.getDefault().language
        if (!disableList.contains("#os_lang_code")) commonProperties["#os_lang_code"] = lang
        if (!disableList.contains("#active_os_lang_code")) activeProperties["#active_os_lang_code"] = lang

        // App 版本
        val versionCode = AppVersion.getVersionCode(context)
        if (!disableList.contains("#app_version_code")) commonProperties["#app_version_code"] = versionCode
        if (!disableList.contains("#active_app_version_code")) activeProperties["#active_app_version_code"] = versionCode

        val versionName = AppVersion.getVersionName(context)
        if (!disableList.contains("#app_version_name")) commonProperties["#app_version_name"] = versionName
        if (!disableList.contains("#active_app_version_name")) activeProperties["#active_app_version_name"] = versionName

        // SDK 信息
        val properties = SdkConfig.getInstance().sdkProperties
        // Defaults to "Android" unless the SDK properties object carries "#sdk_type".
        var sdkType = "Android"
        if (properties != null && properties.has("#sdk_type")) {
            sdkType = properties.getString("#sdk_type")
        }
        if (!disableList.contains("#sdk_type")) commonProperties["#sdk_type"] = sdkType
        if (!disableList.contains("#active_sdk_type")) activeProperties["#active_sdk_type"] = sdkType

        val versionProperties = SdkConfig.getInstance().sdkProperties
        // Same override pattern: the default is used only when "#sdk_version_name" is absent from
        // the SDK properties.
        var sdkVersion = "2.0.0"
        if (versionProperties != null && versionProperties.has("#sdk_version_name")) {
            sdkVersion = versionProperties.getString("#sdk_version_name")
        }
        if (!disableList.contains("#sdk_version_name")) commonProperties["#sdk_version_name"] = sdkVersion
        if (!disableList.contains("#active_sdk_version_name")) activeProperties["#active_sdk_version_name"] = sdkVersion

        // OS 信息
        if (!disableList.contains("#os")) commonProperties["#os"] = "Android"
        if (!disableList.contains("#active_os")) activeProperties["#active_os"] = "Android"

        val osVersionName = Build.VERSION.RELEASE ?: "UNKNOWN"
        if (!disableList.contains("#os_version_name")) commonProperties["#os_version_name"] = osVersionName
        if (!disableList.contains("#active_os_version_name")) activeProperties["#active_os_version_name"] = osVersionName

        if (!disableList.contains("#os_version_code")) commonProperties["#os_version_code"] = Build.VERSION.SDK_INT
        if (!disableList.contains("#active_os_version_code")) activeProperties["#active_os_version_code"] = Build.VERSION.SDK_INT

        // 设备厂商（通过 VendorRegistry 规范化）
        var deviceManufacturer = Build.MANUFACTURER?.trim() ?: "UNKNOWN"
        try {
            if (!TextUtils.isEmpty(deviceManufacturer)) {
                // Matches case-insensitively against the registry list. A hit replaces the value
                // with the registry's spelling, and a miss keeps the trimmed Build value.
                val normalized = VendorRegistry.vendors.firstOrNull {
                    it.equals(deviceManufacturer, ignoreCase = true)
                }
                if (normalized != null) {
                    deviceManufacturer = normalized
                }
            }
        } catch (e: Exception) {
            LogUtils.e(e)
        }
        if (!disableList.contains("#device_manufacturer")) commonProperties["#device_manufacturer"] = deviceManufacturer
        if (!disableList.contains("#active_device_manufacturer")) activeProperties["#active_device_manufacturer"] = deviceManufacturer

        // 设备品牌
        val brand = Build.BRAND
        // A blank brand, like a blank model below, is reported as "UNKNOWN" rather than as an
        // empty string.
        val deviceBrand = if (!TextUtils.isEmpty(brand)) brand.trim() else "UNKNOWN"
        if (!disableList.contains("#device_brand")) commonProperties["#device_brand"] = deviceBrand
        if (!disableList.contains("#active_device_brand")) activeProperties["#active_device_brand"] = deviceBrand

        // 构建设备
        if (!disableList.contains("#build_device")) commonProperties["#build_device"] = Build.DEVICE
        if (!disableList.contains("#active_build_device")) activeProperties["#active_build_device"] = Build.DEVICE

        // 设备型号
        val deviceModel = if (!TextUtils.isEmpty(Build.MODEL)) Build.MODEL.trim() else "UNKNOWN"
        if (!disableList.contains("#device_model")) commonProperties["#device_model"] = deviceModel
        if (!disableList.contains("#active_device_model")) activeProperties["#active_device_model"] = deviceModel

        // 屏幕尺寸
        val screenSize = intArrayOf(0, 0)
        try {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val rotation = display.rotation
            val actualSize = Point()
            display.getRealSize(actualSize)
            // Reports the size in the display's natural orientation. At ROTATION_90, a real size
            // of 2400x1080 yields width 1080 and height 2400, the same as at ROTATION_0.
            screenSize[0] = if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                actualSize.x
            } else {
                actualSize.y
            }
            screenSize[1] = if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                actualSize.y
            } else {
                actualSize.x
            }
        } catch (e: Exception) {
            // Falls back to the resources' DisplayMetrics; if resources are null, both values stay
            // 0.
            if (context.resources != null) {
                val metrics = context.resources.displayMetrics
                screenSize[0] = metrics.widthPixels
                screenSize[1] = metrics.heightPixels
            }
        }
        if (!disableList.contains("#screen_width")) commonProperties["#screen_width"] = screenSize[0]
        if (!disableList.contains("#active_screen_width")) activeProperties["#active_screen_width"] = screenSize[0]
        if (!disableList.contains("#screen_height")) commonProperties["#screen_height"] = screenSize[1]
        if (!disableList.contains("#active_screen_height")) activeProperties["#active_screen_height"] = screenSize[1]

        // 网络类型
        val netInfo = NetworkUtil.getActiveNetworkInfo(context)
        val networkType = NetworkUtil.getNetworkType(netInfo)
        if (!disableList.contains("#network_type")) commonProperties["#network_type"] = networkType
        if (!disableList.contains("#active_network_type")) activeProperties["#active_network_type"] = networkType

        // 模拟器判定（qemu 内核或 x86 ABI）
        val isEmulator = "1" == SystemPropertyReader.getProperty("ro.kernel.qemu") ||
                SystemPropertyReader.getProperty("ro.product.cpu.abi")
                    ?.takeIf { !TextUtils.isEmpty(it) && it.contains("x86") } != null
        // Counts as an emulator when ro.kernel.qemu is "1" or when the CPU ABI contains "x86", as
        // "x86_64" does.
        if (!disableList.contains("#simulator")) commonProperties["#simulator"] = isEmulator
        if (!disableList.contains("#active_simulator")) activeProperties["#active_simulator"] = isEmulator

        // 时区偏移（小时）
        if (!disableList.contains("#zone_offset")) {
            val time = Date().time
            // Converts the millisecond offset at the current instant to hours, so daylight saving
            // is included; +19800000 ms gives 5.5. Only the common map gets this key.
            commonProperties["#zone_offset"] = TimeZone.getDefault().getOffset(time) / 3600000.0
        }

        // 内存/存储使用
        if (!disableList.contains("#active_memory_used")) {
            // Memory and storage go only into activeProperties; neither has a common-map
            // counterpart.
            activeProperties["#active_memory_used"] = DeviceStats.getMemoryUsed(context)
        }
        if (!disableList.contains("#active_storage_used")) {
            activeProperties["#active_storage_used"] = DeviceStats.getStorageUsed(context, false)
        }
    }

    // ========== 事件记录 ==========

    /**
     * 以开机时长为时间戳，异步投递会话事件任务。
     */
    fun recordEvent(isForeground: Boolean, resumedFromBackground: Boolean, startReason: String) {
        // The timestamp is taken at call time, so queueing delay does not shift it.
        // elapsedRealtime counts from boot and keeps running in deep sleep.
        val now = SystemClock.elapsedRealtime()
        CoreRuntime.getEventQueue().enqueue(
            SessionTask(this, isForeground, now, resumedFromBackground, startReason)
        )
    }

    // ========== STID 持久化 ==========

    /**
     * 计算并持久化 STID。
     */
    fun computeStid(value: String): String {
        return try {
            // An empty input returns "" before anything is hashed or persisted.
            if (value.isEmpty()) {
                return ""
            }
            val sha1Hasher = Sha1Hasher.instance
            // Joins the value and the configured app id with "+", so the same value gives
            // different STIDs under different app ids.
            val originStid = value + "+" + SdkConfig.getInstance().appId
            val encrypted = sha1Hasher.sha1(originStid)
            // Persistence is only queued, so the hash is returned before it is stored.
            persistStid(encrypted)
            encrypted
        } catch (e: Exception) {
            // On any failure, the error is sent to the quality logger with code 1004 and the
            // caller gets "", which persistStid would ignore.
            QualityLog.getLogger().log(
                1004,
                e.message,
                "throw exception when sdk init "
            )
            ""
        }
    }

    /**
     * 异步持久化 STID。
     */
    fun persistStid(stid: String) {
        // Empty STIDs are never queued for storage.
        if (stid.isEmpty()) {
            return
        }
        CoreRuntime.getEventQueue().enqueue(
            StringCallbackTask(this, stid, 2)
        )
    }

    /**
     * STID 就绪回调（切换到主线程处理）。
     */
    fun onStidReady(stid: String) {
        // Records the end of the STID retrieval begun in init, then hands the value to the main
        // thread.
        QualityMonitor.onAction(QualityAction.GETSTIDEND, System.currentTimeMillis())
        Handler(Looper.getMainLooper()).post(
            StringCallbackTask(this, stid, 1)
        )
    }

    /**
     * 获取用户属性中的 STID（安全版本）。
     */
    fun getStid(): String {
        // Reads from a copy of the map; a missing, null or empty value gives "".
        val stid = userProperties.toMutableMap()["#stid"] as String?
        return if (!stid.isNullOrEmpty()) stid else ""
    }

    // ========== 设备 ID ==========

    /** The STID read from the database at init. */
    var storedStid: String = ""
    var isLimitAdTracking: Boolean = false

    /** The advertising id; setting it sets the GAID user property. */
    var aidiv2: String = ""
        set(value) {
            // The field is stored even when setGaid ignores the value because it is empty or GAID
            // is disabled.
            field = value
            setGaid(value)
        }

    /** The listener gets the STID on the main thread, now or once it is known. */
    fun fetchStid(listener: OnDataTowerIdListener?) {
        // A null listener is dropped without queuing; otherwise the lookup runs on the event
        // queue.
        if (listener != null) CoreRuntime.getEventQueue().enqueue(DataTowerIdTask(this, listener))
    }

    /** The STID stored in the database, null before init. */
    suspend fun fetchStid(): String? = coroutineScope { DataTowerIdFetcher(this@PropertyManager).invoke(this) }

    fun setExternalId(externalId: String) {
        // The write happens on the event queue thread, so it is ordered after tasks already queued
        // rather than applied at once.
        CoreRuntime.getEventQueue().enqueue(Runnable { userProperties["#external_id"] = externalId })
    }

    fun setAndroidId(androidId: String) {
        // Empty ids are ignored, so neither the property nor the event is produced.
        if (androidId.isEmpty()) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        // The user property and the "#user_set_once" event have separate blacklist keys, so either
        // can be suppressed alone.
        if (!disableList.contains("#android_id")) {
            userProperties["#android_id"] = androidId
        }
        if (!disableList.contains("#active_android_id")) {
            val operation = JSONObject().apply {
                put("#active_android_id", androidId)
            }
            // The event is timestamped with the elapsedRealtime value taken above.
            EventTracker.getInstance().track("#user_set_once", now, operation)
        }
    }

    fun setGaid(gaid: String) {
        // gaidDisabled blocks both the user property and the event.
        if (gaid.isEmpty() || gaidDisabled) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (!disableList.contains("#gaid")) {
            userProperties["#gaid"] = gaid
        }
        if (!disableList.contains("#active_gaid")) {
            val operation = JSONObject().apply {
                put("#active_gaid", gaid)
            }
            // Same event shape as setAndroidId, keyed by "#active_gaid".
            EventTracker.getInstance().track("#user_set_once", now, operation)
        }
    }

    // ========== 预置属性黑名单 ==========

    /**
     * 从资源数组 STDisPresetProperties 加载预置属性黑名单。
     */
    fun loadPresetProperties(context: Context) {
        // Locking on the list means concurrent first loads add the presets only once.
        synchronized(disableList) {
            // Loads only when the list is empty, so a filled list is kept. A failed load leaves it
            // empty, and a later call tries again.
            if (disableList.isEmpty()) {
                try {
                    val resources = context.resources
                    val stringArrayId = resources.getIdentifier(
                        "STDisPresetProperties",
                        "array",
                        context.packageName
                    )
                    // getIdentifier returns 0 when the array is missing; getStringArray(0) then
                    // throws Resources.NotFoundException, which is caught below as an Exception.
                    val presets = resources.getStringArray(stringArrayId)
                    disableList.addAll(presets.toList())
                } catch (e: NoClassDefFoundError) {
                    // NoClassDefFoundError is an Error, not an Exception, so it needs its own
                    // catch; both cases only log a warning.
                    LogUtils.w("DataTower", "$e")
                } catch (e: Exception) {
                    LogUtils.w("DataTower", "$e")
                }
            }
        }
    }
}
