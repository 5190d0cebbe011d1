package app.ads.interstitial

/**
 * adid stays empty whenever isLimit is true or no config applies.
 */
data class AdCheckInfo(
    val adLocation: String,//广告位
    var adid: String,//广告id
    var isLimit: Boolean//是否受限
)
