/*
 * Turns a successful subscription into one internal analytics event named #ias_subscribe_success.
 */
package com.alsazo.ias

import com.alsazo.analytics.STAnalytics
import org.json.JSONObject

internal class IasSubscribeTracker {
    companion object {
        fun trackSubscribeSuccess(
            originalOrderId: String,
            orderId: String,
            sku: String,
            price: Double,
            currency: String,
            extra: Map<String, Any?>? = mutableMapOf()
        ) {
            STAnalytics.trackInternal(
                "#ias_subscribe_success",
                JSONObject(extra?.toMap() ?: mutableMapOf<String, Any?>()).apply {
                    put("#ias_original_order", originalOrderId)
                    put("#ias_order", orderId)
                    put("#ias_sku", sku)
                    put("#ias_price", price)
                    put("#ias_currency", currency)
                }
            )
        }
    }
}
