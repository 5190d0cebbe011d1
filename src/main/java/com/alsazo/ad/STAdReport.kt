/*
 * Reports ad lifecycle events (loading, reaching the show layer, showing, failing to show, clicks,
 * closes, conversions, rewards, revenue, leaving the app) by forwarding them to the AdEventTracker
 * singleton. Each method turns the AdType, AdPlatform and, for revenue, AdMediation enums into
 * their getValue() results and passes every other argument through unchanged and in order. Nothing
 * is stored here, so no call order is enforced. Callers supply the seq string themselves, and
 * generateUUID is offered alongside the report methods.
 */
package com.alsazo.ad

import ad.events.AdEventTracker
import util.SdkInfo
import org.json.JSONException

open class STAdReport {

    companion object {

        /**
         * 生成 UUID
         */
        @JvmStatic
        fun generateUUID(): String{
            // The result comes entirely from SdkInfo.generateUuid, so its format is decided there.
            return SdkInfo.generateUuid()
        }

        /**
         * 上报广告 - 到达展示层
         */
        @JvmStatic
        @JvmOverloads
        fun reportToShow(id: String, type: AdType, platform: AdPlatform, location: String, seq: String, ext: MutableMap<String, Any>? = mutableMapOf<String, Any>(), extra: String? = "") {
            // Each call builds a new empty map for the ext default, so a map one caller changes
            // never reaches later calls. ext and extra are nullable, and an explicit null is
            // forwarded as it is.
            AdEventTracker.getInstance().trackToShow(id, type.getValue(), platform.getValue(), location, seq, ext, extra)

        }

        /**
         * 上报广告 - 广告加载逻辑开始
         */
        @JvmStatic
        @JvmOverloads
        fun reportLoadBegin(location: String, id: String, type: AdType, platform: AdPlatform, seq: String, ext: MutableMap<String, Any>? = mutableMapOf<String, Any>()) {
            // Here location comes first and id second, while the show-side methods take id first.
            // Positional callers must follow each method's own order.
            AdEventTracker.getInstance().trackLoadBegin(location, id, type.getValue(), platform.getValue(), seq, ext)
        }

        /**
         * 上报广告 - 广告加载逻辑结束
         */
        @JvmStatic
        @JvmOverloads
        fun reportLoadEnd(location: String, id: String, type: AdType, platform: AdPlatform, preloadTimespan: Long, preloadStatus: Boolean, seq: String, errorCode: Int = 0, errorMessage: String = "", ext: MutableMap<String, Any>? = mutableMapOf<String, Any>()) {
            // When the load succeeds, callers may leave errorCode at 0 and errorMessage empty.
            // Unlike the show-side methods, this one has no extra parameter.
            AdEventTracker.getInstance().trackLoadEnd(location, id, type.getValue(), platform.getValue(), preloadTimespan, preloadStatus, seq, errorCode, errorMessage, ext)
        }

        /**
         * 上报广告 - 广告展示
         */
        @JvmStatic
        @JvmOverloads
        fun reportShow(id: String, type: AdType, platform: AdPlatform, location: String, seq: String, ext: MutableMap<String, Any>? = mutableMapOf<String, Any>(), extra: String? = "") {
            AdEventTracker.getInstance().trackShow(id, type.getValue(), platform.getValue(), location, seq, ext, extra)
        }

        /**
         * 上报广告 - 广告展示错误
         */
        @JvmStatic
        @JvmOverloads
        fun reportShowFailed(id: String, type: AdType, platform: AdPlatform, location: String, seq: String, code: Int, errorMessage: String, ext: MutableMap<String, Any>? = mutableMapOf<String, Any>(), extra: String? = "") {
            // Unlike reportLoadEnd, the error code and message are required here.
            AdEventTracker.getInstance().trackShowFailed(id, type.getValue(), platform.getValue(), location, seq, code, errorMessage, ext, extra)
        }

        /**
         * 上报广告 - 广告点击
         */
        @JvmStatic
        @JvmOverloads
        fun reportClick(id: String, type: AdType, platform: AdPlatform, location: String, seq: String, ext: MutableMap<String, Any>? = mutableMapOf<String, Any>(), extra: String? = "") {
            AdEventTracker.getInstance().trackClick(id, type.getValue(), platform.getValue(), location, seq, ext, extra)
        }

        /**
         * 上报广告 - 广告关闭
         */
        @JvmStatic
        @JvmOverloads
        fun reportClose(id: String, type: AdType, platform: AdPlatform, location: String, seq: String, ext: MutableMap<String, Any>? = mutableMapOf<String, Any>(), extra: String? = "") {
            AdEventTracker.getInstance().trackClose(id, type.getValue(), platform.getValue(), location, seq, ext, extra)
        }

        /**
         * 上报广告 - 广告转化
         */
        @JvmStatic
        @JvmOverloads
        fun reportConversionByClick(id: String, type: AdType, platform: AdPlatform, location: String, seq: String, ext: MutableMap<String, Any>? = mutableMapOf<String, Any>(), extra: String? = "") {
            // The three conversion reporters differ only in the trigger label they pass to
            // trackConversion.
            AdEventTracker.getInstance().trackConversion(id, type.getValue(), platform.getValue(), location, seq, "by_click", ext, extra)
        }

        /**
         * The rewarded trigger for a conversion; it calls a different tracker method than
         * reportRewarded.
         */
        @JvmStatic
        @JvmOverloads
        fun reportConversionByRewarded(id: String, type: AdType, platform: AdPlatform, location: String, seq: String, ext: MutableMap<String, Any>? = mutableMapOf<String, Any>(), extra: String? = "") {
            AdEventTracker.getInstance().trackConversion(id, type.getValue(), platform.getValue(), location, seq, "by_rewarded", ext, extra)
        }

        /**
         * The left-app trigger for a conversion; it calls a different tracker method than
         * reportLeftApp.
         */
        @JvmStatic
        @JvmOverloads
        fun reportConversionByLeftApp(id: String, type: AdType, platform: AdPlatform, location: String, seq: String, ext: MutableMap<String, Any>? = mutableMapOf<String, Any>(), extra: String? = "") {
            AdEventTracker.getInstance().trackConversion(id, type.getValue(), platform.getValue(), location, seq, "by_left_app", ext, extra)
        }

        /**
         * 上报广告 - 到达广告奖励条件
         */
        @JvmStatic
        @JvmOverloads
        fun reportRewarded(id: String, type: AdType, platform: AdPlatform, location: String, seq: String, ext: MutableMap<String, Any>? = mutableMapOf<String, Any>(), extra: String? = "") {
            AdEventTracker.getInstance().trackRewarded(id, type.getValue(), platform.getValue(), location, seq, ext, extra)
        }

        @JvmStatic
        @JvmOverloads
        @Throws(JSONException::class)
        fun reportPaid(id: String, type: AdType, platform: AdPlatform, location: String, seq: String, mediation: AdMediation, mediationId: String, value: String, precision: String, country: String, ext: MutableMap<String, Any>? = mutableMapOf<String, Any>()) {
            // The value and precision strings go through unparsed.
            AdEventTracker.getInstance().trackPaid(id, type.getValue(), platform.getValue(), location, seq, mediation.getValue(), mediationId, value, precision, country, ext)
        }

        /**
         * 上报广告 - 广告收入
         */
        @JvmStatic
        @JvmOverloads
        fun reportPaid(id: String, type: AdType, platform: AdPlatform, location: String, seq: String, value: String, currency: String, precision: String, ext: MutableMap<String, Any>? = mutableMapOf<String, Any>(), extra: String? = "") {
            // This overload sends currency to trackPaidWithCurrency rather than trackPaid, and it
            // has no @Throws.
            AdEventTracker.getInstance().trackPaidWithCurrency(id, type.getValue(), platform.getValue(), location, seq, value, currency, precision, ext, extra)
        }

        /**
         * 上报广告 - 离开应用
         */
        @JvmStatic
        @JvmOverloads
        fun reportLeftApp(id: String, type: AdType, platform: AdPlatform, location: String, seq: String, ext: MutableMap<String, Any>? = mutableMapOf<String, Any>(), extra: String? = "") {
            // This is separate from reportConversionByLeftApp and goes to trackLeftApp, not
            // trackConversion.
            AdEventTracker.getInstance().trackLeftApp(id, type.getValue(), platform.getValue(), location, seq, ext, extra)
        }

    }
}
