package com.alsazo.analytics

import analytics.AnalyticsImp
import org.json.JSONObject

/**
 * Event entry for the app and the SDK's own reports.
 */
object STAnalytics {

    /** Tracks an app event; a null map sends no properties of its own. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun track(eventName: String, properties: Map<String, Any?>?) {
        AnalyticsImp.getInstance().trackMap(eventName, false, properties as Map<String?, Any?>?)
    }

    /** Tracks one of the SDK's preset (#) events, which skip the name and property checks. */
    @JvmStatic
    fun trackInternal(eventName: String, properties: JSONObject) {
        AnalyticsImp.getInstance().trackInternal(eventName, properties)
    }

    /** The listener gets the DataTower id on the main thread once it is known. */
    @JvmStatic
    fun getDataTowerId(listener: OnDataTowerIdListener) {
        AnalyticsImp.getInstance().fetchDataTowerId(listener)
    }
}
