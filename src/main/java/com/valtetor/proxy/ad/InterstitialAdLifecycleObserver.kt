/*
 * A lifecycle observer requests an interstitial ad for one screen and reports its progress as
 * AdLoadResult values in mLiveData. The constructor sets a fresh AdLoadListener on the shared
 * InterstitialAdLoader. Then, under the loader's lock, it reports an ad that is already loaded,
 * joins a load that is in progress, or starts a new AdManagerInterstitialAd load. An optional
 * AdTimeoutTimer runs alongside the load. onDestroy cancels the timer and detaches the listener
 * only if the loader still holds this observer's one.
 */
package com.valtetor.proxy.ad

import android.os.CountDownTimer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.valtetor.proxy.utils.AppLogger
import com.valtetor.proxy.utils.ReportUtil

import app.ads.interstitial.AdLoadResult
import app.ads.interstitial.AdTimeoutTimer

import ads.InterstitialAdLoader
import ads.InterstitialLoadCallback

import listener.AdLoadListener

class InterstitialAdLifecycleObserver(
    val timeoutMillis: Long,
    val mAdLocation: String,
    val mInterstitialAdImpl: InterstitialAdLoader,
    val mLiveData: MutableLiveData<AdLoadResult>,
) :
    DefaultLifecycleObserver {
    /**
     * timer is non-null only while a positive timeout is pending, and it is cleared when the load
     * finishes or the owner is destroyed.
     */
    var timer: CountDownTimer? = null
    // This observer's own listener, so onDestroy and the timeout detach only that one.
    var listener: AdLoadListener? = null

    init {
        // A timeoutMillis of zero or less starts no timer, so the wait has no limit.
        if (timeoutMillis > 0) {
            timer = AdTimeoutTimer(this, timeoutMillis).apply {
                start()
            }
        }
        mInterstitialAdImpl.setAdLoadListener(object : AdLoadListener {
            override fun onLoadStart() {
                mLiveData.value = AdLoadResult(mAdLocation, AdLoadStatus.LOADING)
            }

            // The timeout is cancelled and the loader's current listener is cleared before the
            // result is posted, so the listener gets at most one final result through the loader.
            override fun onLoadFinished(success: Boolean) {
                timer?.cancel()
                timer = null
                mInterstitialAdImpl.loadListener = null
                mLiveData.value = if (success) {
                    AdLoadResult(mAdLocation, AdLoadStatus.SUCCESS)
                } else {
                    AdLoadResult(mAdLocation, AdLoadStatus.FAIL)
                }
            }
        })
        // The listener is read back after setAdLoadListener so the field holds the exact object
        // the loader stores, which onDestroy compares by identity.
        listener = mInterstitialAdImpl.loadListener
        // Locking the loader makes the ad and loading checks and the setting of loading one step
        // for any other code that also locks on the loader.
        synchronized(mInterstitialAdImpl) {
            val hasInterstitialAd = mInterstitialAdImpl.ad != null
            AppLogger.log("interstitialAdPrepareLoad==>${mInterstitialAdImpl.adLocation} mAdManagerInterstitialAd != null=>${hasInterstitialAd} mAdId=>${mInterstitialAdImpl.adId} isLoading=>${mInterstitialAdImpl.loading}")
            if (hasInterstitialAd) {
                // This call runs synchronously, so mLiveData holds SUCCESS before the constructor
                // returns.
                mInterstitialAdImpl.loadListener?.onLoadFinished(true)
            } else if (mInterstitialAdImpl.loading) {
                mInterstitialAdImpl.loadListener?.onLoadStart()
            } else {
                mInterstitialAdImpl.apply {
                    // loading is set before the request, so an observer created while the request
                    // is running takes the onLoadStart branch instead of starting another load.
                    loading = true
                    clickCount = 0
                    // Each load gets a new trace id in seq, which is reported with the begin
                    // event, and clickCount starts again from zero for the new ad.
                    val currentSeq = ReportUtil.generateTraceId()
                    seq = currentSeq
                    ReportUtil.reportLoadBegin(
                        adLocation, adId, adType, currentSeq
                    )
                    val loadStartTime = System.currentTimeMillis()
                    AdManagerInterstitialAd.load(
                        application,
                        adId,
                        AdManagerAdRequest.Builder().build(),
                        InterstitialLoadCallback(this, loadStartTime)
                    )
                }
                mInterstitialAdImpl.loadListener?.onLoadStart()
            }
        }
    }

    /**
     * Only this observer's listener is detached here, and the load itself keeps running for the
     * loader. A listener that a later observer has set since stays.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        timer?.cancel()
        timer = null
        if (mInterstitialAdImpl.loadListener === listener) mInterstitialAdImpl.loadListener = null
    }

}
