/*
 * Offers the same two static calls as IapReportFacade under a @Keep name, so code shrinking does
 * not remove or rename it. Both calls delegate to SdkInfo and IapTracker.
 */
package com.alsazo.iap

import androidx.annotation.Keep
import sdk.SdkInfo
import app.iap.IapTracker

@Keep
open class STIAPReport {
    companion object {
        @JvmStatic
        fun generateUUID(): String {
            return SdkInfo.generateUuid()
        }

        @JvmStatic
        @JvmOverloads
        fun reportPurchaseSuccess(
            order: String,
            sku: String,
            price: Double,
            currency: String,
            extra: Map<String, Any>? = mutableMapOf()
        ) {
            IapTracker.getInstance().trackPurchase(order, sku, price, currency, extra)
        }
    }
}
