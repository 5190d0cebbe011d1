/*
 * Gson target for the ad config JSON, where either the settings list or the global settings may be
 * null.
 */
package com.valtetor.proxy.bean

import com.google.gson.annotations.SerializedName

data class AdConfig(
    @SerializedName("ad_settings")
    val settings: List<AdSettingItem>?,
    @SerializedName("global_settings")
    val globalSetting: AdGlobalSetting?
)
