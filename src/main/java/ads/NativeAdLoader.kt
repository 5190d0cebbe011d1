/*
 * Holds the state of one native ad placement and turns its loaded ad into a small ad view.
 * NativeLoadListener and NativeAdListener set nativeAd and loading and report through reportLoad,
 * while getSmallAdView reads nativeAd and binds its headline, body, call to action and icon into
 * an inflated NativeAdView.
 */
package ads

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.valtetor.proxy.App
import com.valtetor.proxy.utils.AppLogger
import com.valtetor.proxy.utils.ReportUtil
import com.xaitech.orange.R
import com.alsazo.ad.AdType
import listener.AdEventListener
import listener.AdLoadListener

class NativeAdLoader(
    mAdId: String,
    mAdLocation: String
) {

    val adId = mAdId
    val adLocation = mAdLocation
    val adType = AdType.NATIVE

    var loading = false
    var nativeAd: NativeAd? = null
    var loadListener: AdLoadListener? = null
    var showListener: AdEventListener? = null
        /**
         * The setter is private, so outside code sets the show listener only through
         * setAdShowListener.
         */
        private set
    var seq = ""

    fun reportLoad(success: Boolean, startTime: Long, code: Int, message: String) {
        ReportUtil.reportLoadEnd(
            adLocation,
            adId,
            adType,
            System.currentTimeMillis() - startTime,
            success,
            seq,
            code,
            message
        )
    }

    /**
     * Returns null when no ad is stored; otherwise reports a to-show event and builds a fresh view
     * on each call, leaving nativeAd in place.
     */
    fun getSmallAdView(): View? {
        val currentNativeAd = nativeAd
        if (currentNativeAd == null) {
            AppLogger.error("NativeAd is null")
            return null
        }
        ReportUtil.reportToShow(adId, adType, adLocation, seq)
        // Inflated with no parent, so the caller has to add the view to a container.
        val adSmallView = LayoutInflater.from(App.getApp()).inflate(
            R.layout.native_ad_small_view, null
        ) as NativeAdView
        // The !! throws at once if the layout lacks this id.
        val title = adSmallView.findViewById<TextView>(R.id.title)!!
        title.text = currentNativeAd.headline
        adSmallView.headlineView = title
        val content = adSmallView.findViewById<TextView>(R.id.content)!!
        content.text = currentNativeAd.body
        adSmallView.bodyView = content
        val button = adSmallView.findViewById<TextView>(R.id.button)!!
        button.text = currentNativeAd.callToAction
        adSmallView.callToActionView = button
        val icon = currentNativeAd.icon
        // The icon view is bound only when the ad has an icon with a drawable; otherwise it stays
        // unset.
        if (icon != null) {
            val drawable = icon.drawable
            if (drawable != null) {
                val iconImageView = adSmallView.findViewById<ImageView>(R.id.icon)!!
                iconImageView.setImageDrawable(drawable)
                adSmallView.iconView = iconImageView
            }
        }
        // Called after every asset view is assigned, so the view registers them with the ad.
        adSmallView.setNativeAd(currentNativeAd)
        return adSmallView
    }

    fun setAdLoadListener(listener: AdLoadListener) {
        loadListener = listener
    }

    fun setAdShowListener(listener: AdEventListener) {
        showListener = listener
    }

}
