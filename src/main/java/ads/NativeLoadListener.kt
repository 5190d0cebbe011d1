/*
 * Receives a loaded native ad, attaches a paid-event listener, clears the loader's loading flag,
 * stores the ad, reports success with the elapsed time and notifies the load listener.
 */
package ads

import callback.PaidEventListener
import com.google.android.gms.ads.nativead.NativeAd
import com.valtetor.proxy.utils.AppLogger

class NativeLoadListener(private val owner: NativeAdLoader, private val startTime: Long) : NativeAd.OnNativeAdLoadedListener {

    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        AppLogger.error("onNativeAdLoaded=>${owner.adLocation}")
        nativeAd.setOnPaidEventListener(PaidEventListener(owner, 17))
        owner.loading = false
        owner.nativeAd = nativeAd
        owner.reportLoad(true, startTime, -1, "")
        owner.loadListener?.onLoadResult(true)
    }

}
