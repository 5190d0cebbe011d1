/*
 * Static entry points for in-app purchase reporting that Java can call. One returns a UUID from
 * SdkInfo. The other passes a successful purchase, with an extra map that may be left out, to the
 * shared IapTracker.
 */
package com.alsazo.iap

import sdk.SdkInfo
import app.iap.IapTracker

open class IapReportFacade {
    companion object {

        @JvmStatic
        fun generateUUID(): String {
            return SdkInfo.generateUuid()
        }

        /**
         * @param order 订单号
         * @param sku 商品SKU
         * @param price 内购金额
         * @param currency 币种
         */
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
