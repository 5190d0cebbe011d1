/*
 * Receives the outcome of an interstitial load for one InterstitialAdLoader. On either outcome it
 * clears the loader's loading flag, stores the ad or null, reports the result with the elapsed
 * time, then notifies the load listener.
 */
package ads

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.valtetor.proxy.utils.AppLogger
import com.valtetor.proxy.utils.ReportUtil

class InterstitialLoadCallback(
    private val owner: InterstitialAdLoader,
    private val startTime: Long
) : AdManagerInterstitialAdLoadCallback() {

    override fun onAdLoaded(adManagerInterstitialAd: AdManagerInterstitialAd) {
        super.onAdLoaded(adManagerInterstitialAd)
        AppLogger.info("interstitialOnAdLoaded==>${owner.adLocation}")
        owner.loading = false
        owner.ad = adManagerInterstitialAd
        // Success is reported with code -1 and an empty message because there is no error.
        reportLoad(true, -1, "")
        owner.loadListener?.onLoadResult(true)
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        owner.ad = null
        owner.loading = false
        val code = loadAdError.code
        val message = loadAdError.message
        reportLoad(false, code, message)
        AppLogger.error("interstitialAdLoadFail==>${owner.adLocation} code=>$code message=>$message")
        owner.loadListener?.onLoadResult(false)
    }

    /**
     * Duration is the current time minus startTime, so a load started at 1000 and finished at 1450
     * reports 450.
     */
    fun reportLoad(success: Boolean, code: Int, message: String) {
        ReportUtil.reportLoadEnd(
            owner.adLocation,
            owner.adId,
            owner.adType,
            System.currentTimeMillis() - startTime,
            success,
            owner.seq,
            code,
            message
        )
    }

}
