package app.ads.interstitial

import android.os.CountDownTimer
import com.valtetor.proxy.ad.AdLoadStatus
import com.valtetor.proxy.ad.InterstitialAdLifecycleObserver

/**
 * Ends an observer's wait for its load: after millis the observer stops listening and posts TIMEOUT.
 */
class AdTimeoutTimer(val observer: InterstitialAdLifecycleObserver, millis: Long) : CountDownTimer(millis, millis) {

    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        observer.timer = null
        if (observer.mInterstitialAdImpl.loadListener === observer.listener) observer.mInterstitialAdImpl.loadListener = null
        observer.mLiveData.value = AdLoadResult(observer.mAdLocation, AdLoadStatus.TIMEOUT)
    }
}
