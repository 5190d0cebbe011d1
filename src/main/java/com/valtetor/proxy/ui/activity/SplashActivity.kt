package com.valtetor.proxy.ui.activity

import android.animation.ValueAnimator
import android.os.Bundle
import android.text.TextUtils
import android.widget.ProgressBar
import app.ads.interstitial.InterstitialAdManager
import app.service.V2rayController
import com.xaitech.orange.R
import listener.AdEventListener

/**
 * Opens over the main screen at start and shows the app-open interstitial. The animation bounds the
 * wait: its end closes the splash unless the ad config or the ad took over.
 */
class SplashActivity : BaseActivity() {

    companion object {
        private const val SPLASH_TIME = 8000L
    }

    val adManager = InterstitialAdManager()
    val animatorListener = SplashAnimatorListener(this)
    var animator: ValueAnimator? = null
    var mAdLocation = "I_app_start"
    var adShown = false
    var retryCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        if (V2rayController.isConnected) {
            mAdLocation = "I_app_start_connected"
        }
        val progressBar = findViewById<ProgressBar>(R.id.pb_splash)!!
        animator = ValueAnimator.ofInt(0, 100).apply {
            duration = SPLASH_TIME
            addUpdateListener { progressBar.progress = it.animatedValue as Int }
            addListener(animatorListener)
            start()
        }
        adManager.configLiveData.observe(this, SplashObserver(this, 1))
    }

    fun onConfigLoaded() {
        val info = adManager.checkAdInfo(mAdLocation)
        if (TextUtils.isEmpty(info.adid)) {
            finish()
            return
        }
        adManager.registerAdObserver(SPLASH_TIME, mAdLocation, info.adid, this)
        adManager.observeResult(mAdLocation, this, SplashObserver(this, 0))
    }

    /**
     * Shows the loaded ad; the splash closes when the ad is closed or cannot be shown.
     */
    fun goToMain() {
        adManager.showInterstitialAd(mAdLocation, this, object : AdEventListener {
            override fun onAdClicked() {}

            override fun onAdDismissed() {
                finish()
            }

            override fun onAdShowFailed(message: String?) {
                finish()
            }

            override fun onAdShowed() {}
        })
    }

    override fun onDestroy() {
        animator?.cancel()
        super.onDestroy()
    }
}
