package com.alsazo.ad

import com.alsazo.analytics.STAnalytics
import com.alsazo.analytics.utils.LogUtils
import ad.events.AdEventTracker
import support.ImpressionGate
import support.SdkInfo

object AdTracker {

    /**
     * Impl holds no fields of its own. Each method calls AdEventTracker.getInstance() at the
     * moment of the call, so whichever tracker that returns then is the one that receives the
     * event. Default argument values are declared only on Impl's methods, not on the outer
     * wrappers.
     */
    class Impl {
        /**
         * 获取 SDK 版本
         * @return 版本号字符串
         */
        fun getVersion(): String = SdkInfo.getVersion()

        // ==================== 填充事件 Fill ====================

        /**
         * 上报广告填充事件
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         */
        fun reportFill(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String
        ) {
            // Relies on the defaults of the Event form: a new empty extras map and an empty
            // paidStr. Kotlin evaluates default expressions on every call, so two calls never
            // share one extras map through the default.
            reportFillEvent(id, type, platform, location, seq)
        }

        /**
         * 上报广告填充事件（带透传参数）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param extras 透传参数
         */
        fun reportFillWithParams(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            extras: MutableMap<String, Any>?
        ) {
            // extras may be null and is forwarded unchanged. Only an omitted argument becomes an
            // empty map; an explicit null stays null all the way to the tracker.
            reportFillEvent(id, type, platform, location, seq, extras)
        }

        /**
         * 上报广告填充事件（完整版）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param extras 透传参数
         * @param paidStr 入口标识
         */
        fun reportFillEvent(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            extras: MutableMap<String, Any>? = mutableMapOf(),
            paidStr: String? = ""
        ) {
            AdEventTracker.getInstance().trackShow(id, type.value, platform.value, 
                location, seq, extras, paidStr)
        }

        // ==================== 展示事件 Show ====================

        /**
         * 上报广告展示事件
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         */
        fun reportShow(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String
        ) {
            reportShowEvent(id, type, platform, location, seq)
        }

        /**
         * 上报广告展示事件（带透传参数）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param extras 透传参数
         */
        fun reportShowWithParams(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            extras: MutableMap<String, Any>?
        ) {
            reportShowEvent(id, type, platform, location, seq, extras)
        }

        /**
         * 上报广告展示事件（完整版）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param extras 透传参数
         * @param paidStr 入口标识
         */
        fun reportShowEvent(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            extras: MutableMap<String, Any>? = mutableMapOf(),
            paidStr: String? = ""
        ) {
            AdEventTracker.getInstance().trackShow(id, type.value, platform.value, 
                location, seq, extras, paidStr)
        }

        // ==================== 展示事件 Impression ====================

        /**
         * 上报广告展示事件
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         */
        fun reportImpression(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String
        ) {
            reportImpressionEvent(id, type, platform, location, seq)
        }

        /**
         * 上报广告展示事件（带透传参数）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param extras 透传参数
         */
        fun reportImpressionWithParams(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            extras: MutableMap<String, Any>?
        ) {
            reportImpressionEvent(id, type, platform, location, seq, extras)
        }

        /**
         * 上报广告展示事件（完整版）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param extras 透传参数
         * @param paidStr 入口标识
         */
        fun reportImpressionEvent(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            extras: MutableMap<String, Any>? = mutableMapOf(),
            paidStr: String? = ""
        ) {
            AdEventTracker.getInstance().trackShow(id, type.value, platform.value, 
                location, seq, extras, paidStr)
        }

        // ==================== 展示失败 ShowFailed ====================

        /**
         * 上报广告展示失败事件
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param codeInt 错误码
         * @param errorMessage 错误消息
         */
        fun reportError(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            codeInt: Int,
            errorMessage: String
        ) {
            reportErrorEvent(id, type, platform, location, seq, codeInt, errorMessage)
        }

        /**
         * 上报广告展示失败事件（带透传参数）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param codeInt 错误码
         * @param errorMessage 错误消息
         * @param extras 透传参数
         */
        fun reportErrorWithParams(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            codeInt: Int,
            errorMessage: String,
            extras: MutableMap<String, Any>?
        ) {
            reportErrorEvent(id, type, platform, location, seq, codeInt, errorMessage, extras)
        }

        /**
         * 上报广告展示失败事件（完整版）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param codeInt 错误码
         * @param errorMessage 错误消息
         * @param extras 透传参数
         * @param paidStr 入口标识
         */
        fun reportErrorEvent(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            codeInt: Int,
            errorMessage: String,
            extras: MutableMap<String, Any>? = mutableMapOf(),
            paidStr: String? = ""
        ) {
            AdEventTracker.getInstance().trackShowFailed(id, type.value, platform.value, 
                location, seq, codeInt, errorMessage, extras, paidStr)
        }

        // ==================== 收益事件 Paid/Revenue ====================

        /**
         * 上报广告收益事件
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param value 收益
         * @param currency 币种
         * @param precision 精度
         */
        fun reportRevenue(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            value: String,
            currency: String,
            precision: String
        ) {
            reportRevenueEvent(id, type, platform, location, seq, value, currency, precision)
        }

        /**
         * 上报广告收益事件（带透传参数）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param value 收益
         * @param currency 币种
         * @param precision 精度
         * @param extras 透传参数
         */
        fun reportRevenueWithParams(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            value: String,
            currency: String,
            precision: String,
            extras: MutableMap<String, Any>?
        ) {
            reportRevenueEvent(id, type, platform, location, seq, value, currency, precision, extras)
        }

        /**
         * 上报广告收益事件（完整版）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param value 收益
         * @param currency 币种
         * @param precision 精度
         * @param extras 透传参数
         * @param paidStr 入口标识
         */
        fun reportRevenueEvent(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            value: String,
            currency: String,
            precision: String,
            extras: MutableMap<String, Any>? = mutableMapOf(),
            paidStr: String? = ""
        ) {
            // value, currency and precision are forwarded as strings without parsing. A malformed
            // amount is passed on, not rejected here.
            AdEventTracker.getInstance().trackPaidWithCurrency(id, type.value, platform.value, 
                location, seq, value, currency, precision, extras, paidStr)
        }

        /**
         * 上报广告收益事件（按平台名称）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台名称
         * @param adgroupName 广告分组名称
         * @param adgroupType 广告分组类型
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param mediation 聚合平台
         * @param mediationId 聚合平台广告单元 ID
         * @param value 金额
         * @param currency 币种
         * @param precision 精度
         * @param country 国家代码
         */
        fun reportPaidAdByPlatformName(
            id: String,
            type: AdType,
            platform: String,
            adgroupName: String,
            adgroupType: String,
            location: String,
            seq: String,
            mediation: AdMediation,
            mediationId: String,
            value: String,
            currency: String,
            precision: String,
            country: String
        ) {
            // The platform here is a raw name string, not an AdPlatform. It is resolved to an enum
            // only inside the Event form, and only when mediation is MOPUB.
            reportPaidAdByPlatformNameEvent(id, type, platform, adgroupName, adgroupType,
                location, seq, mediation, mediationId, value, currency, precision, country)
        }

        /**
         * 上报广告收益事件（带透传参数，按平台名称）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台名称
         * @param adgroupName 广告分组名称
         * @param adgroupType 广告分组类型
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param mediation 聚合平台
         * @param mediationId 聚合平台广告单元 ID
         * @param value 金额
         * @param currency 币种
         * @param precision 精度
         * @param country 国家代码
         * @param extras 透传参数
         */
        fun reportPaidAdByPlatformNameWithParams(
            id: String,
            type: AdType,
            platform: String,
            adgroupName: String,
            adgroupType: String,
            location: String,
            seq: String,
            mediation: AdMediation,
            mediationId: String,
            value: String,
            currency: String,
            precision: String,
            country: String,
            extras: MutableMap<String, Any>?
        ) {
            // extras is forwarded unchanged, including null. It reaches the event only through the
            // state created in the Event form.
            reportPaidAdByPlatformNameEvent(id, type, platform, adgroupName, adgroupType,
                location, seq, mediation, mediationId, value, currency, precision, 
                country, extras)
        }

        /**
         * 上报广告收益事件（完整版，按平台名称）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台名称
         * @param adgroupName 广告分组名称
         * @param adgroupType 广告分组类型
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param mediation 聚合平台
         * @param mediationId 聚合平台广告单元 ID
         * @param value 金额
         * @param currency 币种
         * @param precision 精度
         * @param country 国家代码
         * @param extras 透传参数
         * @param paidStr 入口标识
         */
        fun reportPaidAdByPlatformNameEvent(
            id: String,
            type: AdType,
            platform: String,
            adgroupName: String,
            adgroupType: String,
            location: String,
            seq: String,
            mediation: AdMediation,
            mediationId: String,
            value: String,
            currency: String,
            precision: String,
            country: String,
            extras: MutableMap<String, Any>? = mutableMapOf(),
            paidStr: String? = ""
        ) {
            // Taken once, so the state lookup and the parameter build below use the same tracker
            // instance within this call.
            val facade = AdEventTracker.getInstance()

            // Logged before gating and platform resolution, so the log shows the id and platform
            // string as received, not the id or platform that is finally reported. The log runs
            // even when no state is found and nothing is sent.
            LogUtils.d("reportImpression", "id: $id,\n        " +
                    "type: ${type.value},\n        platform: $platform,\n        " +
                    "adgroupType: $adgroupType,\n        location: $location,\n        " +
                    "seq: $seq,\n        mediation: ${mediation.value},\n        " +
                    "mediationId: $mediationId,\n        value: $value,\n        " +
                    "currency: $currency,\n        precision: $precision,\n        " +
                    "country: $country,\n        entrance: $paidStr?")

            // 命中拦截规则时使用聚合平台广告单元 ID 作为上报 ID
            val adGroupImpId = if (ImpressionGate.isGated(id, adgroupType)) 
                mediationId else id

            // 根据平台名称和广告分组解析出真实广告平台
            val platformNameStrToEnum = if (mediation.value == AdMediation.MOPUB.value) {
                // The gate is checked again here, but with platform as the first argument instead
                // of id, so the two checks can give different answers for one call. A gated id
                // with an ungated platform still goes through the name mapping below. A gated
                // platform skips the mapping entirely and resolves to MOPUB whatever adgroupName
                // or adgroupType say.
                if (!ImpressionGate.isGated(platform, adgroupType)) {
                    // This check runs before the platform name is looked at. A "network" adgroup
                    // named "Bigo" resolves to BIGO whatever platform string came with it. Both
                    // matches are exact and case-sensitive, so "bigo" or "Network" fall through to
                    // the name mapping.
                    if (adgroupType == "network" && adgroupName == "Bigo") {
                        AdPlatform.BIGO
                    } else {
                        when (platform) {
                            "admob_native" -> {
                                // One platform name covers two platforms, and the unit id prefix
                                // decides between them. An id starting with "ca-app-pub-" gives
                                // ADMOB, and any other id gives ADX. The test uses the id as
                                // passed in, not the gated id chosen above.
                                if (id.startsWith("ca-app-pub-")) {
                                    AdPlatform.ADMOB
                                } else {
                                    AdPlatform.ADX
                                }
                            }
                            "pangle" -> AdPlatform.PANGLE
                            "ironsource" -> AdPlatform.IRONSOURCE
                            "undisclosed" -> AdPlatform.UNDISCLOSED
                            "unity" -> AdPlatform.UNITY_ADS
                            "marketplace" -> AdPlatform.MOPUB
                            "facebook" -> AdPlatform.FACEBOOK
                            else -> {
                                // An unlisted platform name still resolves to MOPUB when
                                // adgroupType is "marketplace", and every other unlisted name
                                // falls back to IDLE. A platform name of "marketplace" already
                                // maps to MOPUB in the branch above, so either field set to
                                // "marketplace" leads to the same result.
                                if (adgroupType != "marketplace") {
                                    AdPlatform.IDLE
                                } else {
                                    AdPlatform.MOPUB
                                }
                            }
                        }
                    }
                } else {
                    AdPlatform.MOPUB
                }
            } else {
                // Any mediation other than MOPUB skips all name mapping and reports IDLE. In that
                // case platform, adgroupName and the gate on platform have no effect on the
                // reported platform, although the gate on id above still applies.
                AdPlatform.IDLE
            }
            // The state receives the resolved enum's value, not the raw platform string. The raw
            // string appears only in the log line above.
            val adState = facade.getOrCreateAdState(
                adGroupImpId, type.value, platformNameStrToEnum.value,
                location, seq, extras, paidStr)
            // A null state means nothing is sent. No #ad_paid event is tracked, and mediation,
            // value, currency, precision and country are dropped with no log beyond the one
            // written above.
            if (adState != null) {
                // Fields are written to the state first, and params are then read back from it. As
                // a result the sent values always equal what the state holds after this call.
                // value, currency and precision stay strings as given: nothing here parses, rounds
                // or checks them, and an empty string is stored and sent as is.
                adState.mediationCode = mediation.value
                adState.mediationId = mediationId
                adState.value = value
                adState.currency = currency
                adState.precision = precision
                adState.countryCode = country
                // params is built from seq alone, and the keys below are added on top of whatever
                // the builder returns. A put with a key the builder already set replaces the
                // earlier value, so these six fields always carry this call's values.
                val params = facade.buildEventParams(seq)

                params.put("#ad_mediation_code", adState.mediationCode)
                params.put("#ad_mediation_id", adState.mediationId)
                params.put("#ad_value", adState.value)
                params.put("#ad_currency", adState.currency)
                params.put("#ad_precision", adState.precision)
                params.put("#ad_country_code", adState.countryCode)

                // Only this paid-by-name path sends an event straight to STAnalytics. Every other
                // report in this class goes through an AdEventTracker method instead.
                STAnalytics.trackInternal("#ad_paid", params)
            }
        }

        // ==================== 收益事件 Paid ====================

        /**
         * 上报广告收益事件
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param mediation 聚合平台
         * @param mediationId 聚合平台广告单元 ID
         * @param value 收益
         * @param precision 精度
         * @param country 国家代码
         */
        fun reportPaidImpression(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            mediation: AdMediation,
            mediationId: String,
            value: String,
            precision: String,
            country: String
        ) {
            // This family has no currency parameter. Use reportRevenue or
            // reportPaidAdByPlatformName when the currency must be reported. The call relies on
            // the empty extras default of the WithParams form.
            reportPaidImpressionWithParams(id, type, platform, location, seq, mediation,
                mediationId, value, precision, country)
        }

        /**
         * 上报广告收益事件（带透传参数）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param mediation 聚合平台
         * @param mediationId 聚合平台广告单元 ID
         * @param value 收益
         * @param precision 精度
         * @param country 国家代码
         * @param extras 透传参数
         */
        fun reportPaidImpressionWithParams(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            mediation: AdMediation,
            mediationId: String,
            value: String,
            precision: String,
            country: String,
            extras: MutableMap<String, Any>? = mutableMapOf()
        ) {
            // Unlike the other Event forms, this path takes no paidStr, and mediation is passed as
            // its value rather than as the enum.
            AdEventTracker.getInstance().trackPaid(id, type.value, platform.value, 
                location, seq, mediation.value, mediationId, value, precision, 
                country, extras)
        }

        // ==================== 加载事件 Load ====================

        /**
         * 上报广告加载事件
         * 
         * @param location 广告位/场景
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param seq 请求序列号
         */
        fun reportLoadBySeq(
            location: String,
            id: String,
            type: AdType,
            platform: AdPlatform,
            seq: String
        ) {
            // Marks the start of a load. The load methods take location first, unlike the other
            // report methods where id comes first. Positional callers must keep this order,
            // because both are Strings and a swap still compiles.
            reportLoadBySeqWithParams(location, id, type, platform, seq)
        }

        /**
         * 上报广告加载事件（带透传参数）
         * 
         * @param location 广告位/场景
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param seq 请求序列号
         * @param extras 透传参数
         */
        fun reportLoadBySeqWithParams(
            location: String,
            id: String,
            type: AdType,
            platform: AdPlatform,
            seq: String,
            extras: MutableMap<String, Any>? = mutableMapOf()
        ) {
            AdEventTracker.getInstance().trackLoadBegin(location, id, type.value, 
                platform.value, seq, extras)
        }

        /**
         * 上报广告加载结果事件
         * 
         * @param location 广告位/场景
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param loadTime 加载耗时
         * @param success 是否成功
         * @param seq 请求序列号
         */
        fun reportLoad(
            location: String,
            id: String,
            type: AdType,
            platform: AdPlatform,
            loadTime: Long,
            success: Boolean,
            seq: String
        ) {
            // Success and failure share one path. With the defaults idx is 0 and errorMessage is
            // empty, so a failure reported through this form carries no error text.
            reportLoadErrorWithParams(location, id, type, platform, loadTime, success, seq)
        }

        /**
         * 上报广告加载结果事件（带索引）
         * 
         * @param location 广告位/场景
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param loadTime 加载耗时
         * @param success 是否成功
         * @param seq 请求序列号
         * @param idx 索引
         */
        fun reportLoadWithIndex(
            location: String,
            id: String,
            type: AdType,
            platform: AdPlatform,
            loadTime: Long,
            success: Boolean,
            seq: String,
            idx: Int
        ) {
            // The shorter forms send idx 0, so their events cannot be told apart from an explicit
            // index of 0.
            reportLoadErrorWithParams(location, id, type, platform, loadTime, success, seq, idx)
        }

        /**
         * 上报广告加载结果事件（带错误信息）
         * 
         * @param location 广告位/场景
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param loadTime 加载耗时
         * @param success 是否成功
         * @param seq 请求序列号
         * @param idx 索引
         * @param errorMessage 错误文本
         */
        fun reportLoadError(
            location: String,
            id: String,
            type: AdType,
            platform: AdPlatform,
            loadTime: Long,
            success: Boolean,
            seq: String,
            idx: Int,
            errorMessage: String
        ) {
            // success is passed through unchanged. An errorMessage given together with success =
            // true is still sent, and nothing here ties the two together.
            reportLoadErrorWithParams(location, id, type, platform, loadTime, success, seq, idx, 
                errorMessage)
        }

        /**
         * 上报广告加载结果事件（完整版）
         * 
         * @param location 广告位/场景
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param loadTime 加载耗时
         * @param success 是否成功
         * @param seq 请求序列号
         * @param idx 索引
         * @param errorMessage 错误文本
         * @param extras 透传参数
         */
        fun reportLoadErrorWithParams(
            location: String,
            id: String,
            type: AdType,
            platform: AdPlatform,
            loadTime: Long,
            success: Boolean,
            seq: String,
            idx: Int = 0,
            errorMessage: String = "",
            extras: MutableMap<String, Any>? = mutableMapOf()
        ) {
            // loadTime is forwarded as given; no unit conversion or range check happens here, so
            // zero or negative values reach the tracker unchanged.
            AdEventTracker.getInstance().trackLoadEnd(location, id, type.value, platform.value, 
                loadTime, success, seq, idx, errorMessage, extras)
        }

        // ==================== 关闭事件 Close ====================

        /**
         * 上报关闭事件
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         */
        fun reportClose(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String
        ) {
            reportCloseEvent(id, type, platform, location, seq)
        }

        /**
         * 上报关闭事件（带透传参数）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param extras 透传参数
         */
        fun reportCloseWithParams(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            extras: MutableMap<String, Any>?
        ) {
            reportCloseEvent(id, type, platform, location, seq, extras)
        }

        /**
         * 上报关闭事件（完整版）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param extras 透传参数
         * @param paidStr 入口标识
         */
        fun reportCloseEvent(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            extras: MutableMap<String, Any>? = mutableMapOf(),
            paidStr: String? = ""
        ) {
            AdEventTracker.getInstance().trackClose(id, type.value, platform.value, 
                location, seq, extras, paidStr)
        }

        // ==================== 跳过事件 Skip ====================

        /**
         * 上报跳过事件
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         */
        fun reportSkip(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String
        ) {
            reportSkipEvent(id, type, platform, location, seq)
        }

        /**
         * 上报跳过事件（带透传参数）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param extras 透传参数
         */
        fun reportSkipWithParams(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            extras: MutableMap<String, Any>?
        ) {
            reportSkipEvent(id, type, platform, location, seq, extras)
        }

        /**
         * 上报跳过事件（完整版）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param extras 透传参数
         * @param paidStr 入口标识
         */
        fun reportSkipEvent(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            extras: MutableMap<String, Any>? = mutableMapOf(),
            paidStr: String? = ""
        ) {
            AdEventTracker.getInstance().trackRewarded(id, type.value, platform.value, 
                location, seq, extras, paidStr)
        }

        // ==================== 离开应用事件 LeftApp ====================

        /**
         * 上报离开应用事件
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         */
        fun reportLeftApp(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String
        ) {
            reportLeftAppEvent(id, type, platform, location, seq)
        }

        /**
         * 上报离开应用事件（带透传参数）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param extras 透传参数
         */
        fun reportLeftAppWithParams(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            extras: MutableMap<String, Any>?
        ) {
            reportLeftAppEvent(id, type, platform, location, seq, extras)
        }

        /**
         * 上报离开应用事件（完整版）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param extras 透传参数
         * @param paidStr 入口标识
         */
        fun reportLeftAppEvent(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            extras: MutableMap<String, Any>? = mutableMapOf(),
            paidStr: String? = ""
        ) {
            // Left-app, click and rewarded all go to trackConversion and differ only in the fixed
            // tag string. The tag is therefore the only thing that separates the three in what is
            // tracked, and renaming one changes the value recorded for that conversion.
            AdEventTracker.getInstance().trackConversion(id, type.value, platform.value, 
                location, seq, "by_left_app", extras, paidStr)
        }

        // ==================== 点击事件 Click ====================

        /**
         * 上报点击事件
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         */
        fun reportClick(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String
        ) {
            reportClickEvent(id, type, platform, location, seq)
        }

        /**
         * 上报点击事件（带透传参数）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param extras 透传参数
         */
        fun reportClickWithParams(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            extras: MutableMap<String, Any>?
        ) {
            reportClickEvent(id, type, platform, location, seq, extras)
        }

        /**
         * 上报点击事件（完整版）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param extras 透传参数
         * @param paidStr 入口标识
         */
        fun reportClickEvent(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            extras: MutableMap<String, Any>? = mutableMapOf(),
            paidStr: String? = ""
        ) {
            AdEventTracker.getInstance().trackConversion(id, type.value, platform.value, 
                location, seq, "by_click", extras, paidStr)
        }

        // ==================== 激励事件 Rewarded ====================

        /**
         * 上报激励事件
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         */
        fun reportRewarded(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String
        ) {
            reportRewardedEvent(id, type, platform, location, seq)
        }

        /**
         * 上报激励事件（带透传参数）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param extras 透传参数
         */
        fun reportRewardedWithParams(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            extras: MutableMap<String, Any>?
        ) {
            reportRewardedEvent(id, type, platform, location, seq, extras)
        }

        /**
         * 上报激励事件（完整版）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param extras 透传参数
         * @param paidStr 入口标识
         */
        fun reportRewardedEvent(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            extras: MutableMap<String, Any>? = mutableMapOf(),
            paidStr: String? = ""
        ) {
            AdEventTracker.getInstance().trackConversion(id, type.value, platform.value, 
                location, seq, "by_rewarded", extras, paidStr)
        }

        // ==================== 过期事件 Expire ====================

        /**
         * 上报广告过期事件
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         */
        fun reportExpire(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String
        ) {
            reportExpireEvent(id, type, platform, location, seq)
        }

        /**
         * 上报广告过期事件（带透传参数）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param extras 透传参数
         */
        fun reportExpireWithParams(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            extras: MutableMap<String, Any>?
        ) {
            reportExpireEvent(id, type, platform, location, seq, extras)
        }

        /**
         * 上报广告过期事件（完整版）
         * 
         * @param id 广告单元 ID
         * @param type 广告类型
         * @param platform 广告平台
         * @param location 广告位/场景
         * @param seq 请求序列号
         * @param extras 透传参数
         * @param paidStr 入口标识
         */
        fun reportExpireEvent(
            id: String,
            type: AdType,
            platform: AdPlatform,
            location: String,
            seq: String,
            extras: MutableMap<String, Any>? = mutableMapOf(),
            paidStr: String? = ""
        ) {
            AdEventTracker.getInstance().trackToShow(id, type.value, platform.value, 
                location, seq, extras, paidStr)
        }
    }

    /**
     * A single Impl serves every static call. Because Impl has no fields, sharing it across
     * threads adds no state of its own; any shared state lives in the trackers it calls.
     */
    val impl: Impl = Impl()

    /**
     * Returns whatever SdkInfo reports; nothing in this class caches or changes it.
     */
    @JvmStatic
    fun getVersion(): String = impl.getVersion()

    // ==================== 展示事件 Impression ====================

    @JvmStatic
    fun reportImpression(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String
    ) = impl.reportImpression(id, type, platform, location, seq)

    @JvmStatic
    fun reportImpressionWithParams(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        extras: MutableMap<String, Any>?
    ) = impl.reportImpressionWithParams(id, type, platform, location, seq, extras)

    /**
     * The outer Event forms declare no defaults, so Kotlin and Java callers must pass extras and
     * paidStr explicitly. Passing null forwards null rather than the empty map and empty string
     * that Impl would use for an omitted argument.
     */
    @JvmStatic
    fun reportImpressionEvent(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        extras: MutableMap<String, Any>?,
        paidStr: String?
    ) = impl.reportImpressionEvent(id, type, platform, location, seq, extras, paidStr)

    // ==================== 展示失败 ShowFailed ====================

    @JvmStatic
    fun reportError(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        codeInt: Int,
        errorMessage: String
    ) = impl.reportError(id, type, platform, location, seq, codeInt, errorMessage)

    @JvmStatic
    fun reportErrorWithParams(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        codeInt: Int,
        errorMessage: String,
        extras: MutableMap<String, Any>?
    ) = impl.reportErrorWithParams(id, type, platform, location, seq, codeInt, errorMessage, extras)

    @JvmStatic
    fun reportErrorEvent(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        codeInt: Int,
        errorMessage: String,
        extras: MutableMap<String, Any>?,
        paidStr: String?
    ) = impl.reportErrorEvent(id, type, platform, location, seq, codeInt, errorMessage, extras, paidStr)

    // ==================== 收益事件 Paid/Revenue ====================

    @JvmStatic
    fun reportPaidImpression(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        mediation: AdMediation,
        mediationId: String,
        value: String,
        precision: String,
        country: String
    ) = impl.reportPaidImpression(id, type, platform, location, seq, mediation, mediationId, 
        value, precision, country)

    /**
     * extras has no default on this wrapper. A Java call with ten arguments reaches
     * reportPaidImpression instead.
     */
    @JvmStatic
    fun reportPaidImpressionWithParams(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        mediation: AdMediation,
        mediationId: String,
        value: String,
        precision: String,
        country: String,
        extras: MutableMap<String, Any>?
    ) = impl.reportPaidImpressionWithParams(id, type, platform, location, seq, mediation, mediationId, 
        value, precision, country, extras)

    @JvmStatic
    fun reportRevenue(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        value: String,
        currency: String,
        precision: String
    ) = impl.reportRevenue(id, type, platform, location, seq, value, currency, precision)

    @JvmStatic
    fun reportRevenueWithParams(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        value: String,
        currency: String,
        precision: String,
        extras: MutableMap<String, Any>?
    ) = impl.reportRevenueWithParams(id, type, platform, location, seq, value, currency, precision, extras)

    /**
     * Both extras and paidStr are required here. Java callers wanting the Impl defaults should use
     * the shorter forms.
     */
    @JvmStatic
    fun reportRevenueEvent(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        value: String,
        currency: String,
        precision: String,
        extras: MutableMap<String, Any>?,
        paidStr: String?
    ) = impl.reportRevenueEvent(id, type, platform, location, seq, value, currency, precision, 
        extras, paidStr)

    /**
     * The raw platform string and adgroupName matter only when mediation is MOPUB. For any other
     * mediation the reported platform is IDLE.
     */
    @JvmStatic
    fun reportPaidAdByPlatformName(
        id: String,
        type: AdType,
        platform: String,
        adgroupName: String,
        adgroupType: String,
        location: String,
        seq: String,
        mediation: AdMediation,
        mediationId: String,
        value: String,
        currency: String,
        precision: String,
        country: String
    ) = impl.reportPaidAdByPlatformName(id, type, platform, adgroupName, adgroupType, location, seq,
        mediation, mediationId, value, currency, precision, country)

    @JvmStatic
    fun reportPaidAdByPlatformNameWithParams(
        id: String,
        type: AdType,
        platform: String,
        adgroupName: String,
        adgroupType: String,
        location: String,
        seq: String,
        mediation: AdMediation,
        mediationId: String,
        value: String,
        currency: String,
        precision: String,
        country: String,
        extras: MutableMap<String, Any>?
    ) = impl.reportPaidAdByPlatformNameWithParams(id, type, platform, adgroupName, adgroupType, location,
        seq, mediation, mediationId, value, currency, precision, country, extras)

    /**
     * Every argument is required here. Pass null for extras or paidStr only if a null, not an
     * empty value, is meant to reach getOrCreateAdState.
     */
    @JvmStatic
    fun reportPaidAdByPlatformNameEvent(
        id: String,
        type: AdType,
        platform: String,
        adgroupName: String,
        adgroupType: String,
        location: String,
        seq: String,
        mediation: AdMediation,
        mediationId: String,
        value: String,
        currency: String,
        precision: String,
        country: String,
        extras: MutableMap<String, Any>?,
        paidStr: String?
    ) = impl.reportPaidAdByPlatformNameEvent(id, type, platform, adgroupName, adgroupType, location,
        seq, mediation, mediationId, value, currency, precision, country, extras, paidStr)

    // ==================== 加载事件 Load ====================

    @JvmStatic
    fun reportLoadBySeq(
        location: String,
        id: String,
        type: AdType,
        platform: AdPlatform,
        seq: String
    ) = impl.reportLoadBySeq(location, id, type, platform, seq)

    /**
     * extras has no default on this wrapper. A Java call with five arguments reaches
     * reportLoadBySeq instead.
     */
    @JvmStatic
    fun reportLoadBySeqWithParams(
        location: String,
        id: String,
        type: AdType,
        platform: AdPlatform,
        seq: String,
        extras: MutableMap<String, Any>?
    ) = impl.reportLoadBySeqWithParams(location, id, type, platform, seq, extras)

    @JvmStatic
    fun reportLoad(
        location: String,
        id: String,
        type: AdType,
        platform: AdPlatform,
        loadTime: Long,
        success: Boolean,
        seq: String
    ) = impl.reportLoad(location, id, type, platform, loadTime, success, seq)

    @JvmStatic
    fun reportLoadWithIndex(
        location: String,
        id: String,
        type: AdType,
        platform: AdPlatform,
        loadTime: Long,
        success: Boolean,
        seq: String,
        idx: Int
    ) = impl.reportLoadWithIndex(location, id, type, platform, loadTime, success, seq, idx)

    @JvmStatic
    fun reportLoadError(
        location: String,
        id: String,
        type: AdType,
        platform: AdPlatform,
        loadTime: Long,
        success: Boolean,
        seq: String,
        idx: Int,
        errorMessage: String
    ) = impl.reportLoadError(location, id, type, platform, loadTime, success, seq, idx, errorMessage)

    /**
     * Every argument is required here. The idx = 0 and errorMessage = "" defaults exist only on
     * Impl, so Java callers of this form must supply both.
     */
    @JvmStatic
    fun reportLoadErrorWithParams(
        location: String,
        id: String,
        type: AdType,
        platform: AdPlatform,
        loadTime: Long,
        success: Boolean,
        seq: String,
        idx: Int,
        errorMessage: String,
        extras: MutableMap<String, Any>?
    ) = impl.reportLoadErrorWithParams(location, id, type, platform, loadTime, success, seq, idx,
        errorMessage, extras)

    // ==================== 展示事件 Show ====================

    @JvmStatic
    fun reportShow(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String
    ) = impl.reportShow(id, type, platform, location, seq)

    @JvmStatic
    fun reportShowWithParams(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        extras: MutableMap<String, Any>?
    ) = impl.reportShowWithParams(id, type, platform, location, seq, extras)

    @JvmStatic
    fun reportShowEvent(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        extras: MutableMap<String, Any>?,
        paidStr: String?
    ) = impl.reportShowEvent(id, type, platform, location, seq, extras, paidStr)

    // ==================== 点击事件 Click ====================

    @JvmStatic
    fun reportClick(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String
    ) = impl.reportClick(id, type, platform, location, seq)

    @JvmStatic
    fun reportClickWithParams(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        extras: MutableMap<String, Any>?
    ) = impl.reportClickWithParams(id, type, platform, location, seq, extras)

    @JvmStatic
    fun reportClickEvent(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        extras: MutableMap<String, Any>?,
        paidStr: String?
    ) = impl.reportClickEvent(id, type, platform, location, seq, extras, paidStr)

    // ==================== 离开应用事件 LeftApp ====================

    @JvmStatic
    fun reportLeftApp(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String
    ) = impl.reportLeftApp(id, type, platform, location, seq)

    @JvmStatic
    fun reportLeftAppWithParams(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        extras: MutableMap<String, Any>?
    ) = impl.reportLeftAppWithParams(id, type, platform, location, seq, extras)

    @JvmStatic
    fun reportLeftAppEvent(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        extras: MutableMap<String, Any>?,
        paidStr: String?
    ) = impl.reportLeftAppEvent(id, type, platform, location, seq, extras, paidStr)

    // ==================== 激励事件 Rewarded ====================

    @JvmStatic
    fun reportRewarded(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String
    ) = impl.reportRewarded(id, type, platform, location, seq)

    @JvmStatic
    fun reportRewardedWithParams(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        extras: MutableMap<String, Any>?
    ) = impl.reportRewardedWithParams(id, type, platform, location, seq, extras)

    @JvmStatic
    fun reportRewardedEvent(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        extras: MutableMap<String, Any>?,
        paidStr: String?
    ) = impl.reportRewardedEvent(id, type, platform, location, seq, extras, paidStr)

    // ==================== 关闭事件 Close ====================

    @JvmStatic
    fun reportClose(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String
    ) = impl.reportClose(id, type, platform, location, seq)

    @JvmStatic
    fun reportCloseWithParams(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        extras: MutableMap<String, Any>?
    ) = impl.reportCloseWithParams(id, type, platform, location, seq, extras)

    @JvmStatic
    fun reportCloseEvent(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        extras: MutableMap<String, Any>?,
        paidStr: String?
    ) = impl.reportCloseEvent(id, type, platform, location, seq, extras, paidStr)

    // ==================== 跳过事件 Skip ====================

    @JvmStatic
    fun reportSkip(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String
    ) = impl.reportSkip(id, type, platform, location, seq)

    @JvmStatic
    fun reportSkipWithParams(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        extras: MutableMap<String, Any>?
    ) = impl.reportSkipWithParams(id, type, platform, location, seq, extras)

    @JvmStatic
    fun reportSkipEvent(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        extras: MutableMap<String, Any>?,
        paidStr: String?
    ) = impl.reportSkipEvent(id, type, platform, location, seq, extras, paidStr)

    // ==================== 填充事件 Fill ====================

    @JvmStatic
    fun reportFill(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String
    ) = impl.reportFill(id, type, platform, location, seq)

    @JvmStatic
    fun reportFillWithParams(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        extras: MutableMap<String, Any>?
    ) = impl.reportFillWithParams(id, type, platform, location, seq, extras)

    @JvmStatic
    fun reportFillEvent(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        extras: MutableMap<String, Any>?,
        paidStr: String?
    ) = impl.reportFillEvent(id, type, platform, location, seq, extras, paidStr)

    // ==================== 过期事件 Expire ====================

    @JvmStatic
    fun reportExpire(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String
    ) = impl.reportExpire(id, type, platform, location, seq)

    @JvmStatic
    fun reportExpireWithParams(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        extras: MutableMap<String, Any>?
    ) = impl.reportExpireWithParams(id, type, platform, location, seq, extras)

    @JvmStatic
    fun reportExpireEvent(
        id: String,
        type: AdType,
        platform: AdPlatform,
        location: String,
        seq: String,
        extras: MutableMap<String, Any>?,
        paidStr: String?
    ) = impl.reportExpireEvent(id, type, platform, location, seq, extras, paidStr)
}
