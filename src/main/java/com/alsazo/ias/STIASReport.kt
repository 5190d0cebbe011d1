/*
 * Static subscription reporting calls for Java, kept by @Keep. One returns a UUID from SdkInfo.
 * The other passes the original and current order ids, SKU, price, currency and extras unchanged
 * to IasSubscribeTracker.
 */
package com.alsazo.ias

import androidx.annotation.Keep
import sdk.SdkInfo

@Keep
open class STIASReport {
    companion object {
        /**
         * 通用通用UUID
         */
        @JvmStatic
        fun generateUUID(): String {
            return SdkInfo.generateUuid()
        }

        @JvmStatic
        @JvmOverloads
        fun reportSubscribeSuccess(
            originalOrderId: String,
            orderId: String,
            sku: String,
            price: Double,
            currency: String,
            extra: Map<String, Any?>? = mutableMapOf()
        ) {
            IasSubscribeTracker.trackSubscribeSuccess(
                originalOrderId,
                orderId,
                sku,
                price,
                currency,
                extra
            )
        }
    }
}
