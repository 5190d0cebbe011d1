/*
 * Sends an ad's paid value to ReportUtil.reportPaid along with the loader's id, type, location and
 * seq. kind decides which loader type target is cast to.
 */
package callback

import ads.InterstitialAdLoader
import ads.NativeAdLoader
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import com.valtetor.proxy.utils.ReportUtil

/**
 * Reports an ad's paid event; kind 4 is an interstitial shown at location, kind 17 a native ad.
 */
class PaidEventListener(val target: Any, val location: String?, val kind: Int) : OnPaidEventListener {

    /**
     * This constructor has no location, so an interstitial report uses the loader's adLocation.
     */
    constructor(target: Any, kind: Int) : this(target, null, kind)

    override fun onPaidEvent(value: AdValue) {
        when (kind) {
            4 -> {
                val loader = target as InterstitialAdLoader
                ReportUtil.reportPaid(loader.adId, loader.adType, value, location ?: loader.adLocation, loader.seq, null)
            }

            else -> {
                // Every kind except 4 is handled as a native loader. Any other target throws
                // ClassCastException here.
                val loader = target as NativeAdLoader
                ReportUtil.reportPaid(loader.adId, loader.adType, value, loader.adLocation, loader.seq, null)
            }
        }
    }
}
