package com.alsazo.ad

import ad.events.AdEventTracker

// STAdReport takes the app's MutableMap<String, Any?> and a nullable seq; these hand them to the
// tracker's methods, which take MutableMap<String, Any>?. The map itself is passed on (a null
// value leaves its key out of the event, as JSONObject.put(key, null) does); a null seq is empty,
// for which the tracker reports nothing.

@Suppress("UNCHECKED_CAST")
private fun MutableMap<String, Any?>?.asParams(): MutableMap<String, Any>? = this as MutableMap<String, Any>?

internal fun AdEventTracker.trackToShow(id: String, type: Int, platform: Int, location: String, seq: String, customParams: MutableMap<String, Any?>?, entrance: String?) =
    trackToShow(id, type, platform, location, seq, customParams.asParams(), entrance)

internal fun AdEventTracker.trackLoadBegin(location: String, id: String, type: Int, platform: Int, seq: String?, customParams: MutableMap<String, Any?>?) =
    trackLoadBegin(location, id, type, platform, seq.orEmpty(), customParams.asParams())

internal fun AdEventTracker.trackLoadEnd(location: String, id: String, type: Int, platform: Int, loadDuration: Long, loadResult: Boolean, seq: String, errorCode: Int, errorMessage: String, customParams: MutableMap<String, Any?>?) =
    trackLoadEnd(location, id, type, platform, loadDuration, loadResult, seq, errorCode, errorMessage, customParams.asParams())

internal fun AdEventTracker.trackShow(id: String, type: Int, platform: Int, location: String, seq: String, customParams: MutableMap<String, Any?>?, entrance: String?) =
    trackShow(id, type, platform, location, seq, customParams.asParams(), entrance)

internal fun AdEventTracker.trackShowFailed(id: String, type: Int, platform: Int, location: String, seq: String, errorCode: Int, errorMessage: String, customParams: MutableMap<String, Any?>?, entrance: String?) =
    trackShowFailed(id, type, platform, location, seq, errorCode, errorMessage, customParams.asParams(), entrance)

internal fun AdEventTracker.trackClick(id: String, type: Int, platform: Int, location: String, seq: String, customParams: MutableMap<String, Any?>?, entrance: String?) =
    trackClick(id, type, platform, location, seq, customParams.asParams(), entrance)

internal fun AdEventTracker.trackClose(id: String, type: Int, platform: Int, location: String, seq: String, customParams: MutableMap<String, Any?>?, entrance: String?) =
    trackClose(id, type, platform, location, seq, customParams.asParams(), entrance)

internal fun AdEventTracker.trackConversion(id: String, type: Int, platform: Int, location: String, seq: String, conversionSource: String?, customParams: MutableMap<String, Any?>?, entrance: String?) =
    trackConversion(id, type, platform, location, seq, conversionSource, customParams.asParams(), entrance)

internal fun AdEventTracker.trackPaidWithCurrency(id: String, type: Int, platform: Int, location: String, seq: String, adValue: String, currency: String, adPrecision: String, customParams: MutableMap<String, Any?>?, entrance: String?) =
    trackPaidWithCurrency(id, type, platform, location, seq, adValue, currency, adPrecision, customParams.asParams(), entrance)
