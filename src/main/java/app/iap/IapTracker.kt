/*
 * Reports a successful in-app purchase as the internal analytics event #iap_purchase_success.
 * Callers get the one shared instance from getInstance and pass order data and optional extra
 * properties to trackPurchase. That method builds the JSON payload and hands it to STAnalytics.
 */
package app.iap

import android.annotation.SuppressLint
import com.alsazo.analytics.STAnalytics
import org.json.JSONObject

/**
 * 内购支付埋点辅助类
 * <p>
 * 仅上报一个事件：<code>#iap_purchase_success</code>
 * <ul>
 *   <li>#iap_order / #iap_sku / #iap_price / #iap_currency —— 内置字段</li>
 *   <li>extraProps —— 调用方自定义扩展字段（可为空）</li>
 * </ul>
 */
class IapTracker {

    /**
     * 上报一次已成功的内购
     *
     * @param orderId       订单ID
     * @param sku           产品ID（商品SKU）
     * @param price         售价
     * @param currency      币种（如 "CNY"、"USD"）
     * @param extraProps    额外业务属性，可为空
     */
    fun trackPurchase(
        orderId: String?,
        sku: String?,
        price: Double,
        currency: String?,
        extraProps: Map<String, Any?>?
    ) {
        // Extra properties are copied in first, so the four built-in keys written next overwrite
        // any extra entry with the same name. A null extraProps gives an empty object.
        val props = JSONObject(extraProps?.toMutableMap() ?: mutableMapOf<String, Any?>())
        props.put("#iap_order", orderId)
        props.put("#iap_sku", sku)
        props.put("#iap_price", price)
        props.put("#iap_currency", currency)

        STAnalytics.trackInternal(
            "#iap_purchase_success",
            props
        )

    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var sInstance: IapTracker? =
            null

        /**
         * Double-checked locking: the volatile field is read without a lock, and the lock is taken
         * only while it is null. The check is repeated inside the lock, so two threads making the
         * first call at once still create only one instance.
         */
        fun getInstance(): IapTracker {
            var i = sInstance
            if (i == null) {
                synchronized(this) {
                    i = sInstance
                    if (i == null) {
                        i = IapTracker()
                        sInstance = i
                    }
                }
            }
            return i!!
        }
    }
}
