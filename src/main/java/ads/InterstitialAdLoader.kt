/*
 * Holds the per-placement state for one interstitial ad: its id and location, the loaded ad, a
 * loading flag, listeners, a sequence string and a click counter. The load and show callbacks read
 * and write these fields directly, and the companion flags are shared by every instance.
 */
package ads

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.valtetor.proxy.App
import com.alsazo.ad.AdType
import listener.AdEventListener
import listener.AdLoadListener

class InterstitialAdLoader(mAdId: String, mAdLocation: String) {

    val adId = mAdId
    val adLocation = mAdLocation
    val application: Application = App.getApp()
    val adType = AdType.INTERSTITIAL

    var loading = false
    var ad: AdManagerInterstitialAd? = null
    var loadListener: AdLoadListener? = null
    var showListener: AdEventListener? = null
    @set:JvmName("assignAdShowListener")
    var adShowListener by this::showListener
    var seq = ""
    var clickCount = 0
    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())

    fun setAdLoadListener(listener: AdLoadListener) {
        loadListener = listener
    }

    fun setAdShowListener(listener: AdEventListener) {
        showListener = listener
    }

    companion object {
        // Shared state of interstitial display across all loaders
        var showing = false
        var canShowSplash = true
    }

}
