/*
 * Pairs an ad location with its load status, as published in that location's result LiveData.
 */
package app.ads.interstitial

import com.valtetor.proxy.ad.AdLoadStatus

data class AdLoadResult(
    val adLocation: String,
    val status: AdLoadStatus
)
