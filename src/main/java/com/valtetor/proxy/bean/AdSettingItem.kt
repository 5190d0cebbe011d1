/*
 * One ad slot's config parsed from JSON, holding its list of ad ids, its show and click caps, and
 * its location string. Only showCount and clickCount are mutable after parsing.
 */
package com.valtetor.proxy.bean

import com.google.gson.annotations.SerializedName

data class AdSettingItem(
    @SerializedName("ad_ids")
    val adIds: List<AdSettingItemId>,
    /**
     * 该广告位的展示次数上限
     */
    @SerializedName("show_lm")
    var showCount: Int,
    /**
     * 该广告位的点击次数上限
     */
    @SerializedName("click_lm")
    var clickCount: Int,

    @SerializedName("ad_location")
    val adLocation: String

)
