/*
 * Local snapshot of ad settings held in a string-keyed map; it defaults to an empty map, zero
 * global limits and the construction time in epoch milliseconds.
 */
package com.valtetor.proxy.bean

data class AdLocalConfig(
    val localConfigList: HashMap<String, AdSettingItem> = HashMap(),
    val globalSetting: AdGlobalSetting = AdGlobalSetting(0, 0),
    val recordingTime: Long = System.currentTimeMillis()
)
