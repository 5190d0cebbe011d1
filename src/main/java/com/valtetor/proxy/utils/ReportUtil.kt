/*
 * Wraps the ad and analytics reporting libraries. Every ad event goes to STAdReport, tagged with
 * the ADMOB platform and a fresh map from buildCommonParams. Connection events go to
 * STAnalytics.track and carry only their own properties. The common params are rebuilt on each
 * call, so they show the proxy state when the report is sent, not when the ad was loaded.
 */
package com.valtetor.proxy.utils

import android.text.TextUtils
import com.google.android.gms.ads.AdValue
import com.alsazo.ad.AdPlatform
import com.alsazo.ad.AdType
import com.alsazo.ad.STAdReport
import com.alsazo.analytics.STAnalytics
import app.service.V2rayController

class ReportUtil {
    /**
     * Numeric codes for the stages of a permission request: 0 is start, 1 is success and -1 is
     * fail.
     */
    enum class PermissionState(val code: Int) {
        START(0),
        SUCCESS(1),
        FAIL(-1)
    }

    companion object {
        /**
         * Delegates to STAdReport.generateUUID, so trace ids use the library's format.
         */
        fun generateTraceId(): String {
            return STAdReport.generateUUID()
        }

        fun buildCommonParams(): MutableMap<String, Any> {
            // The last proxy config sets the connection fields. A non-empty server address gives
            // "1". A missing config or an empty address gives "0" and an empty ip_address.
            val config = V2rayController.mLastProxyConfig
            val ipAddress = config?.server ?: ""
            val connectionStatus = if (TextUtils.isEmpty(ipAddress)) "0" else "1"
            return mutableMapOf(
                "ip_address" to ipAddress,
                "connection_status" to connectionStatus,
                "gray_config_name" to AdConfigUtil.grayConfigName
            )
        }

        fun reportClick(
            adId: String,
            adType: AdType,
            adLocation: String,
            seq: String,
            message: String
        ) {
            val params = buildCommonParams()
            // The returned map is mutable, which lets message be added under error_msg next to the
            // common keys.
            params["error_msg"] = message
            STAdReport.reportClick(adId, adType, AdPlatform.ADMOB, adLocation, seq, params)
        }

        fun reportClose(adId: String, adType: AdType, adLocation: String, seq: String) {
            STAdReport.reportClose(
                adId,
                adType,
                AdPlatform.ADMOB,
                adLocation,
                seq,
                buildCommonParams()
            )
        }

        /**
         * 上报广告点击转化
         * @param adId 广告id
         * @param adType 广告类型 ([com.alsazo.ad.AdType])
         * @param adLocation 广告位置
         */
        fun reportConversionByClick(
            adId: String,
            adType: AdType,
            adLocation: String,
            seq: String
        ) {
            STAdReport.reportConversionByClick(
                adId,
                adType,
                AdPlatform.ADMOB,
                adLocation,
                seq,
                buildCommonParams()
            )
        }

        fun reportLoadBegin(
            adLocation: String,
            adId: String,
            adType: AdType,
            seq: String?
        ) {
            // A null seq is sent as an empty string.
            STAdReport.reportLoadBegin(
                adLocation,
                adId,
                adType,
                AdPlatform.ADMOB,
                seq ?: "",
                buildCommonParams()
            )
        }

        fun reportLoadEnd(
            adLocation: String,
            adId: String,
            adType: AdType,
            costTime: Long,
            success: Boolean,
            seq: String,
            errCode: Int,
            errMsg: String
        ) {
            // costTime, success and the error pair are passed straight through, so callers must
            // measure the elapsed time themselves.
            STAdReport.reportLoadEnd(
                adLocation,
                adId,
                adType,
                AdPlatform.ADMOB,
                costTime,
                success,
                seq,
                errCode,
                errMsg,
                buildCommonParams()
            )
        }

        fun reportPaid(
            adId: String,
            adType: AdType,
            value: AdValue,
            adLocation: String,
            seq: String,
            adSourceName: String?
        ) {
            // AdValue gives revenue in micros, which is sent as a decimal string; 1500000 means
            // 1.5 units of currencyCode.
            val ecpmValue = value.valueMicros.toString()
            val currencyCode = value.currencyCode
            // precisionType is an int constant, sent as its decimal string.
            val precisionType = value.precisionType.toString()
            STAdReport.reportPaid(
                adId,
                adType,
                AdPlatform.ADMOB,
                adLocation,
                seq,
                ecpmValue,
                currencyCode,
                precisionType,
                buildCommonParams()
            )
        }

        fun reportToShow(adId: String, adType: AdType, adLocation: String, seq: String) {
            STAdReport.reportToShow(
                adId,
                adType,
                AdPlatform.ADMOB,
                adLocation,
                seq,
                buildCommonParams()
            )
        }


        /**
         * Alias of reportToShow; reportShow below reports a separate event.
         */
        fun reportAdShow(adId: String, adType: AdType, adLocation: String, seq: String) =
            reportToShow(adId, adType, adLocation, seq)

        fun reportShow(adId: String, adType: AdType, adLocation: String, seq: String) {
            STAdReport.reportShow(
                adId,
                adType,
                AdPlatform.ADMOB,
                adLocation,
                seq,
                buildCommonParams()
            )
        }

        fun trackConnectionFail(
            errorCode: String,
            errorMessage: String?,
            seq: String
        ) {
            // Connection events go to STAnalytics directly, leave out the common params and may
            // carry null values.
            val props = mutableMapOf<String, Any?>(
                "error_code" to errorCode,
                "error_msg" to errorMessage,
                "trace_id" to seq
            )
            STAnalytics.track("connection_fail", props)
        }

        fun trackConnectionStart(source: String?, traceId: String?) {
            val props = mutableMapOf<String, Any?>(
                "source" to source,
                "trace_id" to traceId
            )
            STAnalytics.track("connection_start", props)
        }

        /**
         * ip_address here is the serverIp the caller passes in, not the value from
         * buildCommonParams.
         */
        fun trackVpnConnected(traceId: String?, serverIp: String?) {
            val props = mutableMapOf<String, Any?>(
                "trace_id" to traceId,
                "ip_address" to serverIp
            )
            STAnalytics.track("vpn_connected", props)
        }

        /** duration is in seconds. */
        fun trackVpnDisconnected(duration: Long, traceId: String?) {
            val props = mutableMapOf<String, Any?>(
                "duration" to duration,
                "trace_id" to traceId
            )
            STAnalytics.track("vpn_disconnected", props)
        }

    }
}
