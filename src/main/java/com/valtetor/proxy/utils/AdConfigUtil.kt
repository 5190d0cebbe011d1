/*
 * Keeps an app-wide ad configuration. loadConfig starts a main-thread coroutine that first fills
 * config from a JSON copy kept in preferences. Then, until one fetch has succeeded, it fetches the
 * config from the API on the IO dispatcher, saves it back to preferences and marks it loaded.
 * Every run that gets past the loading guard sets config, cached or fresh, on configLiveData.
 */
package com.valtetor.proxy.utils

import androidx.lifecycle.MutableLiveData
import app.network.ApiService
import com.google.gson.Gson
import com.valtetor.proxy.bean.AdConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.network.ApiServiceFactory

object AdConfigUtil {

    private val apiService: ApiService = ApiServiceFactory.createService("https://api.example", ApiService::class.java)
    var config: AdConfig? = null
    val instance get() = this
    @JvmName("settingConfigOf") fun getSettingConfig() = settingConfig
    @JvmName("configLiveDataOf") fun getConfigLiveData() = configLiveData
    var configLoaded = false
    val configLiveData: MutableLiveData<AdConfig?> = MutableLiveData()

    var loading: Boolean = false

    private suspend fun realLoadConfig() {
        // Every run starts on Dispatchers.Main, so this check and the set below happen on one
        // thread. A call made while an earlier run is suspended returns without updating
        // configLiveData.
        if (loading) {
            return
        }
        loading = true
        if (config == null) {
            val jsonStr = PrefsUtil.getString("ad_config_buffer", "")
            try {
                // A parse failure is only logged and leaves config null.
                config = Gson().fromJson(jsonStr, AdConfig::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (!configLoaded) {
            val adConfig = withContext(Dispatchers.IO) {
                try {
                    // A network error, or a response without a body, gives null. That keeps the
                    // cached config and leaves configLoaded false, so the next loadConfig tries
                    // again.
                    apiService.getAdConfig().execute().body()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            if (adConfig != null) {
                configLoaded = true
                config = adConfig
                try {
                    val newStr = Gson().toJson(config)
                    PrefsUtil.putValue("ad_config_buffer", newStr)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        loading = false
        // Set directly, which works because the run is on the main thread; observers get the value
        // even when it is unchanged or still null.
        configLiveData.value = config
    }

    fun loadConfig() {
        GlobalScope.launch(Dispatchers.Main) {
            realLoadConfig()
        }
    }

    val grayConfigName: String
        get() {
            // Returns an empty string when there is no config or no global setting.
            return settingConfig?.globalSetting?.grayConfigName ?: ""
        }

    val settingConfig: AdConfig?
        get() {
            return config
        }

}
