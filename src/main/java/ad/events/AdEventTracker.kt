/*
 * Keeps one attribute record per ad sequence id (seq) and reports each ad lifecycle step to
 * STAnalytics under a fixed event name. Every track method first calls getOrCreateAdState, which
 * checks the input and creates or updates the shared record in adStates. It then builds the
 * payload from that record with buildEventParams, adds any fields specific to the event, and sends
 * it. Records build up across calls for the same seq: a blank id or location, or an IDLE type or
 * platform, keeps the earlier value. customParams and entrance are replaced on every call.
 */
package ad.events

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import calibration.ParamValidator
import com.alsazo.ad.AdPlatform
import com.alsazo.ad.AdType
import com.alsazo.analytics.STAnalytics
import com.alsazo.analytics.utils.LogUtils
import model.AdRecord
import org.json.JSONObject

class AdEventTracker(cacheSize: Int = 10) {
    companion object AdEventTrackerFactory {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        var instance: AdEventTracker? = null

        /**
         * Double-checked locking means cacheSize only takes effect on the first call that creates
         * the instance; later calls return that instance whatever cacheSize they pass.
         */
        fun getInstance(context: Context? = null, cacheSize: Int = 10): AdEventTracker {
            return instance ?: synchronized(this) {
                instance ?: AdEventTracker(cacheSize).also { instance = it }
            }
        }
    }

    var adStates = mutableMapOf<String, AdRecord>()
    val maxCacheSize = cacheSize // 缓存的最大条目数

    /**
     * Returns an empty JSONObject when seq has no record, either because it was never created or
     * because it was evicted. customParams are written last, so a custom key such as "#ad_id"
     * overrides the record's value.
     */
    fun buildEventParams(seq: String): JSONObject {
        val paramsJson = JSONObject()
        val adRecord = adStates[seq]
        if (adRecord != null) {
            paramsJson.put("#ad_id", adRecord.id)
            paramsJson.put("#ad_type_code", adRecord.type)
            paramsJson.put("#ad_platform_code", adRecord.platform)
            paramsJson.put("#ad_entrance", adRecord.entrance)
            paramsJson.put("#ad_location", adRecord.location)
            paramsJson.put("#ad_seq", seq)
            adRecord.customParams?.forEach { (key, value) ->
                paramsJson.put(key, value)
            }
        }
        return paramsJson
    }

    /**
     * Returns null, and changes nothing, when seq is empty or when ParamValidator rejects the
     * custom params. Otherwise it returns the stored record for seq.
     */
    fun getOrCreateAdState(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        customParams: MutableMap<String, Any>?,
        entrance: String?,
    ): AdRecord? {
        try {
            // An empty seq is logged through printStackTrace and turned into a null result, which
            // makes every track method return without sending an event.
            if (TextUtils.isEmpty(seq)) {
                throw Exception()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        //参数校验
        val customParamsJson = JSONObject()
        customParams?.forEach { (key, value) ->
            customParamsJson.put(key, value)
        }

        // The JSON copy is only used for validation. The record keeps the original map.
        if (ParamValidator.isValid(customParamsJson).not())
            return null

        // mutableMapOf keeps insertion order, so the first key is the oldest seq. Eviction runs only
        // when size exceeds maxCacheSize, so the map tops out at 11: at 11 entries one is removed,
        // then the new seq brings it back to 11.
        if (adStates.containsKey(seq).not()) {
            // 如果缓存已满，移除最早加入的条目
            if (adStates.size > maxCacheSize) {
                val iterator = adStates.keys.iterator()

                if (iterator.hasNext()) {
                    adStates.remove(iterator.next())
                }

            }
            // A fresh AdRecord starts with its own defaults. The fields below are only filled when
            // the caller supplies a meaningful value.
            adStates[seq] = AdRecord()
        }
        // Sentinel values keep what an earlier call stored. For example, trackLoadBegin with id
        // "a1" and then trackClick with id "" for the same seq leaves id "a1" in the record.
        adStates[seq]?.apply {
            if (id.isNotEmpty()) {
                this.id = id //adId
            }
            if (type != AdType.IDLE.value) {
                this.type = type //adType
            }
            if (platform != AdPlatform.IDLE.value) {
                this.platform = platform//adPlatform
            }
            if (location.isNotEmpty()) {
                this.location = location //adLocation
            }
            this.seq = seq //adSeq
            // Replaced on every call, even with null. A later event without custom params
            // therefore drops the ones sent earlier.
            this.customParams = customParams //custom_params
            // Callers that pass "" here, such as the load and paid methods, reset any entrance
            // stored by an earlier show call.
            this.entrance = entrance ?: "" //adEntrance
        }
        return adStates[seq]
    }

    fun trackLoadBegin(
        location: String,
        id: String,
        type: Int,
        platform: Int,
        seq: String,
        customParams: MutableMap<String, Any>?,
    ) {
        // A null state means validation failed, so no load event is sent.
        getOrCreateAdState(
            id, type, platform, location, seq, customParams, ""
        ) ?: return

        val eventParams = buildEventParams(seq)
        STAnalytics.trackInternal("#ad_load_begin", eventParams)
    }

    fun trackLoadEnd(
        location: String,
        id: String,
        type: Int,
        platform: Int,
        loadDuration: Long,
        loadResult: Boolean,
        seq: String,
        errorCode: Int,
        errorMessage: String,
        customParams: MutableMap<String, Any>?,
    ) {
        getOrCreateAdState(
            id, type, platform, location, seq, customParams, ""
        ) ?: return

        val eventParams = buildEventParams(seq)
        // These are added after the record fields, so they override any custom param with the same
        // key.
        eventParams.put("#load_duration", loadDuration)
        eventParams.put("#load_result", loadResult)
        eventParams.put("#error_code", errorCode)
        eventParams.put("#error_message", errorMessage)
        STAnalytics.trackInternal("#ad_load_end", eventParams)
    }

    fun trackToShow(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        customParams: MutableMap<String, Any>?,
        entrance: String?,
    ) {
        getOrCreateAdState(
            id, type, platform, location, seq, customParams, entrance
        ) ?: return
        val eventParams = buildEventParams(seq)
        STAnalytics.trackInternal("#ad_to_show", eventParams)
    }

    fun trackShow(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        customParams: MutableMap<String, Any>?,
        entrance: String?,
    ) {
        val adState = getOrCreateAdState(
            id, type, platform, location, seq, customParams, entrance
        ) ?: return
        // elapsedRealtime counts from boot and keeps running during sleep, so it is not a
        // wall-clock time.
        adState.showTime = SystemClock.elapsedRealtime()

        val eventParams = buildEventParams(seq)
        STAnalytics.trackInternal("#ad_show", eventParams)
    }

    fun trackShowFailed(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        errorCode: Int,
        errorMessage: String,
        customParams: MutableMap<String, Any>?,
        entrance: String?,
    ) {
        val adState = getOrCreateAdState(
            id, type, platform, location, seq, customParams, entrance
        ) ?: return
        // A failed show also stamps showTime.
        adState.showTime = SystemClock.elapsedRealtime()
        // The error fields go into the record's customParams so that buildEventParams emits them.
        // When customParams is null they are skipped and do not appear in the event.
        adState.customParams?.put("#error_code", errorCode)
        adState.customParams?.put("#error_message", errorMessage)

        val eventParams = buildEventParams(seq)
        STAnalytics.trackInternal("#ad_show_failed", eventParams)
    }

    fun trackLeftApp(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        customParams: MutableMap<String, Any>?,
        entrance: String?,
    ) {
        val adState = getOrCreateAdState(
            id, type, platform, location, seq, customParams, entrance
        ) ?: return

        // leftAppTime and leftApp are stored on the record only. buildEventParams does not include
        // them in any event.
        adState.leftAppTime = SystemClock.elapsedRealtime()
        adState.leftApp = true

        val eventParams = buildEventParams(seq)
        STAnalytics.trackInternal("#ad_left_app", eventParams)
    }

    fun trackClick(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        customParams: MutableMap<String, Any>?,
        entrance: String?,
    ) {
        val adState = getOrCreateAdState(
            id, type, platform, location, seq, customParams, entrance
        ) ?: return

        // clickTime is kept on the record and is not part of the payload.
        adState.clickTime = SystemClock.elapsedRealtime()

        val eventParams = buildEventParams(seq)
        STAnalytics.trackInternal("#ad_click", eventParams)
    }

    fun trackConversion(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        conversionSource: String?,
        customParams: MutableMap<String, Any>?,
        entrance: String?,
    ) {
        getOrCreateAdState(
            id, type, platform, location, seq, customParams, entrance
        ) ?: return

        val eventParams = buildEventParams(seq)
        // A null conversionSource makes JSONObject.put remove the key, so the event has no
        // "#ad_conversion_source".
        eventParams.put("#ad_conversion_source", conversionSource)
        STAnalytics.trackInternal("#ad_conversion", eventParams)
    }

    fun trackClose(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        customParams: MutableMap<String, Any>?,
        entrance: String?,
    ) {
        getOrCreateAdState(
            id, type, platform, location, seq, customParams, entrance
        ) ?: return

        val eventParams = buildEventParams(seq)
        STAnalytics.trackInternal("#ad_close", eventParams)
    }

    fun trackPaid(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        mediationCode: Int,
        mediationId: String,
        adValue: String,
        adPrecision: String,
        country: String,
        customParams: MutableMap<String, Any>?,
    ) {
        // Debug log only. It runs before validation, so it also logs calls that end up sending
        // nothing.
        LogUtils.d(
            "reportPaid", """id: $id,
        type: $type,
        platform: $platform,
        location: $location,
        seq: $seq,
        mediation: $mediationCode,
        mediationId: $mediationId,
        value: $adValue,
        country: $country,
        precision: $adPrecision,
"""
        )

        val adState = getOrCreateAdState(
            id, type, platform, location, seq, customParams, ""
        ) ?: return

        // These values stay on the record, so a later trackPaidWithCurrency for the same seq
        // without overrides reuses mediationCode, mediationId and countryCode from here.
        adState.value = adValue
        adState.precision = adPrecision
        adState.countryCode = country
        adState.mediationCode = mediationCode
        adState.mediationId = mediationId

        val eventParams = buildEventParams(seq)
        eventParams.put("#ad_mediation_code", adState.mediationCode)
        eventParams.put("#ad_mediation_id", adState.mediationId)
        eventParams.put("#ad_value", adState.value)
        eventParams.put("#ad_precision", adState.precision)
        eventParams.put("#ad_country_code", adState.countryCode)
        STAnalytics.trackInternal("#ad_paid", eventParams)
    }

    fun trackPaidWithCurrency(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        adValue: String,
        currency: String,
        adPrecision: String,
        customParams: MutableMap<String, Any>?,
        entrance: String?,
    ) {
        LogUtils.d(
            "reportPaid", """id: $id,
        type: $type,
        platform: $platform,
        location: $location,
        seq: $seq,
        value: $adValue,
        currency: $currency,
        precision: $adPrecision,
        entrance: $entrance?"""
        )

        val adState = getOrCreateAdState(
            id, type, platform, location, seq, customParams, entrance
        ) ?: return

        adState.value = adValue
        adState.currency = currency
        adState.precision = adPrecision

        val eventParams = buildEventParams(seq)
        // For each revenue field, the caller's customParams value wins over the record. For
        // example, customParams {"#ad_value": "0.5"} with adValue "0.3" sends "0.5", while the
        // record keeps "0.3". This method sends the same "#ad_paid" event name as trackPaid.
        eventParams.put(
            "#ad_mediation_code", if (customParams != null && customParams.containsKey("#ad_mediation_code"))
                customParams["#ad_mediation_code"] else adState.mediationCode
        )
        eventParams.put(
            "#ad_mediation_id", if (customParams != null && customParams.containsKey("#ad_mediation_id"))
                customParams["#ad_mediation_id"] else adState.mediationId
        )
        eventParams.put(
            "#ad_value", if (customParams != null && customParams.containsKey("#ad_value"))
                customParams["#ad_value"] else adState.value
        )
        eventParams.put(
            "#ad_currency", if (customParams != null && customParams.containsKey("#ad_currency"))
                customParams["#ad_currency"] else adState.currency
        )
        eventParams.put(
            "#ad_precision", if (customParams != null && customParams.containsKey("#ad_precision"))
                customParams["#ad_precision"] else adState.precision
        )
        eventParams.put(
            "#ad_country_code", if (customParams != null && customParams.containsKey("#ad_country_code"))
                customParams["#ad_country_code"] else adState.countryCode
        )
        STAnalytics.trackInternal("#ad_paid", eventParams)
    }

    fun trackRewarded(
        id: String,
        type: Int,
        platform: Int,
        location: String,
        seq: String,
        customParams: MutableMap<String, Any>?,
        entrance: String?,
    ) {
        getOrCreateAdState(
            id, type, platform, location, seq, customParams, entrance
        ) ?: return

        val eventParams = buildEventParams(seq)
        // Uses only the record fields and custom params. No reward details are added.
        STAnalytics.trackInternal("#ad_rewarded", eventParams)
    }
}
