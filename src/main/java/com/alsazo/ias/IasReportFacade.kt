package com.alsazo.ias

import sdk.SdkInfo

open class IasReportFacade {
    companion object {
        /**
         * 通用通用UUID
         */
        @JvmStatic
        fun generateUUID(): String {
            return SdkInfo.generateUuid()
        }

        /**
         * @param originalOrderId 首笔订单号
         * @param orderId 当前订单号
         * @param sku 商品SKU
         * @param price 内购金额
         * @param currency 币种
         * @param extra 额外字段
         */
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
            // Same path as STIASReport; the event is always #ias_subscribe_success, with the first
            // and current order numbers sent as separate fields.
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
