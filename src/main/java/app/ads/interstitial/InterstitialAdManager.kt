/*
 * Manages interstitial ads per ad location: it keeps one shared loader per location, gates ad ids
 * behind show and click caps, and shows a loaded ad once. The constructor loads the local
 * counters, reads the current config, observes config changes through LiveDataObserver type 0,
 * requests a config load and reloads the config on referrer changes. checkAdInfo compares the
 * stored counters with the config's global and per-location caps before handing out an ad id.
 * registerAdObserver ties a loader to a lifecycle and publishes into the location's result
 * LiveData, which observeResult exposes. showInterstitialAd records the impression and clicks,
 * reports the show and then drops the loaded ad. The counters are stored as JSON in prefs and
 * replaced once they are more than a day old.
 */
package app.ads.interstitial

import android.app.Activity
import android.text.TextUtils
import android.util.ArrayMap
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import callback.PaidEventListener
import com.google.gson.Gson
import com.valtetor.proxy.ad.InterstitialAdLifecycleObserver
import com.valtetor.proxy.bean.AdConfig
import com.valtetor.proxy.bean.AdLocalConfig
import com.valtetor.proxy.bean.AdSettingItem
import com.valtetor.proxy.utils.AdConfigUtil
import com.valtetor.proxy.utils.AppLogger
import com.valtetor.proxy.utils.PrefsUtil
import com.valtetor.proxy.utils.ReferrerTracker
import com.valtetor.proxy.utils.ReportUtil
import ads.InterstitialAdLoader
import ads.InterstitialShowCallback
import ads.NativeAdLoader
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import listener.AdEventListener

/**
 * 插屏广告管理
 */
class InterstitialAdManager {
    companion object {
        /**
         * Shared by every manager instance; it is null until ensureLocalConfig assigns it, and
         * after that call it is never null.
         */
        var localConfig: AdLocalConfig? = null
        /**
         * Filled only by registerAdObserver and read by showInterstitialAd; the shown code never
         * removes an entry, so a loader outlives the lifecycle that created it.
         */
        val interstitialAds = ArrayMap<String, InterstitialAdLoader>()
        val otherAds = ArrayMap<String, NativeAdLoader>()
    }

    val configLiveData = MutableLiveData<Boolean>()
    /**
     * One LiveData per location, created lazily by getResultLiveData.
     */
    val resultLiveDatas = ArrayMap<String, MutableLiveData<AdLoadResult>>()
    var adConfig: AdConfig? = null
    /**
     * While true, the next config delivery is also forwarded to configLiveData.
     */
    var pendingConfig = false//加载广告配置

    init {
        ensureLocalConfig()
        adConfig = AdConfigUtil.instance.getSettingConfig()

        // observeForever hands over any value already held right away, before pendingConfig is
        // set, so that delivery only updates adConfig and does not post to configLiveData.
        AdConfigUtil.getConfigLiveData().observeForever(LiveDataObserver(this, 0))
        pendingConfig = true
        AdConfigUtil.instance.loadConfig()
        // A new referrer triggers another config load, and the same observer applies its result.
        ReferrerTracker.getInstance().setOnChangeListener(ReferListener())
    }

    fun showInterstitialAd(adLocation: String, activity: Activity, listener: AdEventListener?) {
        // Without a registered loader for this location, the call only logs and returns, and the
        // listener is never called.
        val interstitialAd = interstitialAds[adLocation] ?: let {
            AppLogger.logError("interstitialAd is null，adLocation：$adLocation")
            return
        }
        // The wrapper replaces any earlier listener on the loader and detaches itself on dismiss
        // or show failure, so it does not keep firing for a later show.
        interstitialAd.adShowListener = object : AdEventListener {
            override fun onAdClicked() {
                recordClick(adLocation)
                listener?.onAdClicked()
            }

            override fun onAdDismissed() {
                interstitialAd.adShowListener = null
                listener?.onAdDismissed()
            }

            override fun onAdShowFailed(message: String?) {
                interstitialAd.adShowListener = null
                listener?.onAdShowFailed(message)
            }

            override fun onAdShowed() {
                listener?.onAdShowed()
            }
        }
        // The check and clear of interstitialAd.ad run under the loader's monitor, so only one
        // caller can take a given loaded ad.
        synchronized(interstitialAd) {
            val ad = interstitialAd.ad ?: let {
                AppLogger.logError("InterstitialAd is null")
                return
            }
            // The impression is counted only once a loaded ad is there to show.
            recordImpression(adLocation)
            InterstitialAdLoader.canShowSplash = false
            val location = interstitialAd.adLocation
            ReportUtil.reportAdShow(interstitialAd.adId, interstitialAd.adType, location, interstitialAd.seq)
            ad.fullScreenContentCallback =
                InterstitialShowCallback(interstitialAd, location)
            ad.onPaidEventListener = PaidEventListener(interstitialAd, location, 4)
            try {
                ad.show(activity)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The ad is cleared even if show() throws, so each loaded ad is shown at most
                // once. The exception is only printed, and the listener gets no failure callback
                // from this path.
                interstitialAd.ad = null
            }
        }
    }

    /**
     * 加载本地广告统计，超过一天则重置
     */
    fun ensureLocalConfig() {
        val current = localConfig
        var invalid = false
        if (current != null) {
            // A reset happens when recordingTime plus 24 h is earlier than now: a record from
            // 08:00 is replaced from 08:00:00.001 the next day.
            invalid = current.recordingTime + TimeUnit.DAYS.toMillis(1) < System.currentTimeMillis()
            if (!invalid) return
        }
        localConfig = when {
            invalid -> AdLocalConfig()
            else -> {
                val json = PrefsUtil.getString("ad_local_config_buffer", "")
                AppLogger.logDebug("getconfigBuffer=>$json")
                // Both an empty stored string and unparsable JSON start a fresh AdLocalConfig.
                if (TextUtils.isEmpty(json)) AdLocalConfig() else try {
                    Gson().fromJson(json, AdLocalConfig::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                    AdLocalConfig()
                }
            }
        }
        // Saving happens only when a config was created or replaced; the early return above skips
        // it.
        saveLocalConfig()
    }

    fun recordImpression(adLocation: String) {
        ensureLocalConfig()
        val globalSetting = localConfig!!.globalSetting
        val itemSetting = localConfig!!.localConfigList
            .get(adLocation)
        // The global count always grows, but it is saved only when a per-location entry exists.
        // Otherwise the increment stays in memory until the next save.
        globalSetting.showCount = globalSetting.showCount + 1
        itemSetting?.let {
            it.showCount = it.showCount + 1
            saveLocalConfig()
        }
    }

    /**
     * 记录广告被点击
     */
    private fun recordClick(adLocation: String) {
        ensureLocalConfig()
        val globalSetting = localConfig!!.globalSetting
        val itemSetting =
            localConfig!!.localConfigList.get(adLocation)
        // Same rule as recordImpression: without a per-location entry, the global click count is
        // kept in memory only.
        globalSetting.clickCount = globalSetting.clickCount + 1
        itemSetting?.let {
            it.clickCount = it.clickCount + 1
            saveLocalConfig()
        }
    }

    fun saveLocalConfig() {
        val config = localConfig ?: return
        val json = Gson().toJson(config)
        PrefsUtil.putString("ad_local_config_buffer", json)
    }

    /**
     * 广告限制
     * 检查广告配置并获取广告位id
     * @param adLocation     广告位置
     * @return 检查结果
     */
    fun checkAdInfo(adLocation: String): AdCheckInfo {
        AppLogger.logError("checkAdConfigAndGetId=$adLocation")
        // This default result, with isLimit false and no id, is returned when adConfig, its
        // globalSetting or a matching location item is missing.
        val result = AdCheckInfo(adLocation, "", false)

        val adConfig = this.adConfig
        if (adConfig == null) {
            AppLogger.logError("adConfig is null")
            return result
        }
        ensureLocalConfig()
        val globalSetting = adConfig.globalSetting ?: return result
        val local = localConfig!!.globalSetting
        val underGlobalLimits =
            local.showCount < globalSetting.showCount && local.clickCount < globalSetting.clickCount
        AppLogger.logError("isCheck1=$underGlobalLimits")
        if (!underGlobalLimits) {
            result.isLimit = true;
            return result
        }
        val item: AdSettingItem =
            adConfig.settings?.lastOrNull { it.adLocation == adLocation } ?: return result
        var itemSetting =
            localConfig!!.localConfigList.get(adLocation)
        if (itemSetting == null) {
            // The entry is created on first check so that later recordImpression and recordClick
            // calls count and save for this location. It is not saved here.
            itemSetting = AdSettingItem(ArrayList(), 0, 0, adLocation)
            localConfig!!.localConfigList.put(adLocation, itemSetting)
        }
        val underLocationLimits =
            itemSetting.showCount < item.showCount && itemSetting.clickCount < item.clickCount
        if (underLocationLimits) {
            result.isLimit = false
            // Only the id1 of the first entry in adIds is ever handed out.
            result.adid = item.adIds[0].id1
        } else {
            result.isLimit = true
        }
        return result
    }


    fun getResultLiveData(adLocation: String): MutableLiveData<AdLoadResult> {
        return resultLiveDatas[adLocation] ?: let {
            val liveData = MutableLiveData<AdLoadResult>()
            resultLiveDatas[adLocation] = liveData
            liveData
        }
    }

    fun registerAdObserver(
        timeout: Long,
        adLocation: String,
        adId: String,
        lifecycleOwner: LifecycleOwner
    ) {
        // An existing loader is reused as is, so adId only matters the first time a location is
        // registered.
        val adLoader = interstitialAds[adLocation] ?: InterstitialAdLoader(adId, adLocation).also {
            interstitialAds[adLocation] = it
        }
        val resultLiveData = getResultLiveData(adLocation)
        val adObserver =
            InterstitialAdLifecycleObserver(timeout, adLocation, adLoader, resultLiveData)
        lifecycleOwner.lifecycle.addObserver(adObserver)
    }

    fun observeResult(
        adLocation: String,
        lifecycleOwner: LifecycleOwner,
        observer: Observer<in AdLoadResult>
    ) {
        // Observing can start before registerAdObserver, because both calls obtain the same
        // LiveData from getResultLiveData.
        getResultLiveData(adLocation).observe(lifecycleOwner, observer)
    }
}
