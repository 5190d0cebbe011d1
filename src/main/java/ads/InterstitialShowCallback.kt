/*
 * Tracks what happens once an interstitial is shown. It flips the shared InterstitialAdLoader
 * showing and canShowSplash flags, reports show, close, failure and click events with the loader's
 * id, type and seq, and forwards each to the show listener. Clicks are counted on the owner; the
 * tenth click marks the user as an error user, stores that flag and exits the app a second later.
 */
package ads

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.valtetor.proxy.utils.AdActivityTracker
import com.valtetor.proxy.utils.AppLogger
import com.valtetor.proxy.utils.DeviceUtil
import com.valtetor.proxy.utils.PrefsUtil
import com.valtetor.proxy.utils.ReportUtil
import com.alsazo.ad.AdPlatform
import com.alsazo.ad.STAdReport
import com.alsazo.analytics.STAnalytics

class InterstitialShowCallback(
    private val owner: InterstitialAdLoader,
    private val adLocation: String
) : FullScreenContentCallback() {

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        AppLogger.error("onAdFailedToShowFullScreenContent==>${adError.message}")
        super.onAdFailedToShowFullScreenContent(adError)
        // Both shared flags are reset so a later interstitial or splash is not blocked after a
        // failed show.
        InterstitialAdLoader.showing = false
        InterstitialAdLoader.canShowSplash = true
        STAdReport.reportShowFailed(
            owner.adId,
            owner.adType,
            AdPlatform.ADMOB,
            adLocation,
            owner.seq,
            adError.code,
            adError.message,
            ReportUtil.buildCommonParams()
        )
        owner.showListener?.onAdShowFailed(adError.message)
    }

    override fun onAdDismissedFullScreenContent() {
        AppLogger.error("onAdDismissedFullScreenContent==>")
        // The used ad is cleared so the loader no longer holds it after dismissal.
        owner.ad = null
        InterstitialAdLoader.showing = false
        InterstitialAdLoader.canShowSplash = true
        ReportUtil.reportClose(owner.adId, owner.adType, adLocation, owner.seq)
        owner.showListener?.onAdDismissed()
    }

    override fun onAdShowedFullScreenContent() {
        InterstitialAdLoader.showing = true
        ReportUtil.reportShow(owner.adId, owner.adType, adLocation, owner.seq)
        owner.showListener?.onAdShowed()
    }

    override fun onAdClicked() {
        // Recorded before the limit check, so even ignored clicks reach the tracker.
        AdActivityTracker.setAdClick(true)
        // Once the count has reached 10, further clicks are not counted, reported or forwarded.
        if (owner.clickCount >= 10) {
            return
        }
        val hasBrowser = DeviceUtil.hasBrowser()
        val hasGooglePlayServices = DeviceUtil.hasGooglePlayServices()
        val hasGooglePlayStore = DeviceUtil.hasGooglePlayStore()
        // Incremented before the message is built, so the first click reports count=1.
        owner.clickCount++
        val paramMessage = "count=${owner.clickCount},hasBrowser=$hasBrowser,hasGooglePlayServices=$hasGooglePlayServices,hasGooglePlayStore=$hasGooglePlayStore"
        AppLogger.error("onAdClicked==>$paramMessage")
        ReportUtil.reportClick(owner.adId, owner.adType, adLocation, owner.seq, paramMessage)
        ReportUtil.reportConversionByClick(owner.adId, owner.adType, adLocation, owner.seq)
        // Too many clicks: flag the user as an error user and exit the app
        if (owner.clickCount >= 10) {
            val errorMessage = "$paramMessage,adLocation=$adLocation"
            val errorPropertyItems = ReportUtil.buildCommonParams()
            errorPropertyItems["error_msg"] = errorMessage
            STAnalytics.track("error_user", errorPropertyItems)
            PrefsUtil.put("is_error_user", true)
            // The exit runs one second later on the main looper, after this callback has returned.
            owner.handler.postDelayed({
                DeviceUtil.exitApp()
            }, 1000)
            return
        }
        owner.showListener?.onAdClicked()
    }

}
