/*
 * A lifecycle observer gets a native ad for one screen and reports loading, success or failure as
 * AdLoadResult values in mLiveData. The constructor sets its own AdLoadListener on the shared
 * NativeAdLoader. It then reports an ad that is already loaded, joins a load in progress, or
 * builds an AdLoader with NativeLoadListener and NativeAdListener and starts a new request. Unlike
 * the interstitial observer, it has no timeout and takes no lock around these checks.
 */
package com.valtetor.proxy.ad

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.valtetor.proxy.App
import com.valtetor.proxy.utils.AppLogger
import com.valtetor.proxy.utils.ReportUtil

import app.ads.interstitial.AdLoadResult

import ads.NativeAdListener
import ads.NativeAdLoader
import ads.NativeLoadListener

import listener.AdLoadListener

class NativeAdLifecycleObserver(
    val mAdLocation: String,
    val mNativeAdImpl: NativeAdLoader,
    val mLiveData: MutableLiveData<AdLoadResult>,
) : DefaultLifecycleObserver {
    // This observer's own listener, so onDestroy detaches only that one.
    var listener: AdLoadListener? = null

    init {
        mNativeAdImpl.setAdLoadListener(object : AdLoadListener {
            override fun onLoadStart() {
                mLiveData.value = AdLoadResult(mAdLocation, AdLoadStatus.LOADING)
            }

            override fun onLoadFinished(success: Boolean) {
                // The run block clears whatever listener the loader currently holds, and the
                // result is posted whether or not one was there.
                mNativeAdImpl.loadListener?.run {
                    mNativeAdImpl.loadListener = null
                }
                mLiveData.value = if (success) {
                    AdLoadResult(mAdLocation, AdLoadStatus.SUCCESS)
                } else {
                    AdLoadResult(mAdLocation, AdLoadStatus.FAIL)
                }
            }
        })
        // The listener read back here is the object that onDestroy compares by identity.
        listener = mNativeAdImpl.loadListener
        val hasNativeAd = mNativeAdImpl.nativeAd != null
        AppLogger.log("nativeAdPrepareLoad==>${mNativeAdImpl.adLocation} mNativeAd != null=>${hasNativeAd} mAdId=>${mNativeAdImpl.adId} isLoading=>${mNativeAdImpl.loading}")
        // A cached ad is reported as a success at once, without a new request.
        if (hasNativeAd) {
            mNativeAdImpl.loadListener?.onLoadFinished(true)
        } else if (mNativeAdImpl.loading) {
            mNativeAdImpl.loadListener?.onLoadStart()
        } else {
            mNativeAdImpl.apply {
                // loading is set before the request, so an observer created later sees the load in
                // progress and only reports onLoadStart.
                loading = true
                val currentSeq = ReportUtil.generateTraceId()
                this.seq = currentSeq
                ReportUtil.reportLoadBegin(adLocation, adId, adType, currentSeq)
                val loadStartTime = System.currentTimeMillis()
                // Both callbacks get the loader and the same start time, and the builder takes the
                // Application from App.getApp rather than an activity context.
                AdLoader.Builder(
                    App.getApp(), adId
                ).forNativeAd(
                    NativeLoadListener(this, loadStartTime)
                ).withAdListener(
                    NativeAdListener(this, loadStartTime)
                ).withNativeAdOptions(NativeAdOptions.Builder().build()).build()
                    .loadAd(AdRequest.Builder().build())
            }
            // onLoadStart is sent after loadAd returns, so LOADING is posted once the request has
            // been handed off.
            mNativeAdImpl.loadListener?.onLoadStart()
        }
    }

    /**
     * There is no timer here, so detaching the listener is all that is needed, and the load
     * continues. A listener that a later observer has set since stays.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        if (mNativeAdImpl.loadListener === listener) mNativeAdImpl.loadListener = null
    }
}
