/*
 * Handles load failure, impression and click events of a native ad for one NativeAdLoader, while
 * NativeLoadListener handles a successful load. A failure clears the loader's ad and loading flag
 * and reports the elapsed load time.
 */
package ads

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.valtetor.proxy.utils.AppLogger
import com.valtetor.proxy.utils.ReportUtil

class NativeAdListener(private val owner: NativeAdLoader, private val startTime: Long) : AdListener() {

    override fun onAdImpression() {
        super.onAdImpression()
        ReportUtil.reportShow(owner.adId, owner.adType, owner.adLocation, owner.seq)
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        owner.nativeAd = null
        owner.loading = false
        val code = adError.code
        val message = adError.message
        owner.reportLoad(false, startTime, code, message)
        AppLogger.error("nativeAdLoadFail==>${owner.adLocation} code=>$code message=>$message")
        owner.loadListener?.onLoadResult(false)
    }

    override fun onAdClicked() {
        ReportUtil.reportClick(owner.adId, owner.adType, owner.adLocation, owner.seq, "")
        ReportUtil.reportConversionByClick(owner.adId, owner.adType, owner.adLocation, owner.seq)
        // A click is reported as click, conversion and close together, and the ad is dropped, so
        // getSmallAdView returns null until another ad is stored.
        ReportUtil.reportClose(owner.adId, owner.adType, owner.adLocation, owner.seq)
        owner.nativeAd = null
        owner.showListener?.onAdClicked()
    }

}
