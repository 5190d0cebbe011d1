package com.valtetor.proxy.bean

import com.google.gson.annotations.SerializedName

/**
 * 广告全局配置项
 */
data class AdGlobalSetting(
    /**
     * 展示次数上限
     */
    @SerializedName("show_lm")
    var showCount: Int,
    /**
     * 点击次数上限
     */
    @SerializedName("click_lm")
    var clickCount: Int,

    @SerializedName("time_tips")
    var timeTips: TimeTips? = null,

    /**
     * 灰度测试配置名称
     */
    @SerializedName("gray_config_name")
    var grayConfigName: String? = null
)
