/*
 * Gives Java and Kotlin callers a static initSDK that copies their settings into the SdkConfig
 * singleton and passes it, with the context, to AnalyticsImp.init; @JvmOverloads turns the
 * defaulted trailing parameters into Java overloads.
 */
package com.alsazo.analytics

import android.content.Context
import analytics.AnalyticsImp
import config.SdkConfig
import org.json.JSONObject

class AnalyticsFacade {

    companion object SdkInitializer{

        /**
         * 初始化SDK
         * @param context 上下文
         * @param appId 应用ID
         * @param serverUrl 服务器URL
         * @param isDebug 是否开启调试模式
         * @param retryCount 保留参数，当前未使用，默认为2
         */
        @JvmStatic
        @JvmOverloads
        fun initSDK(
            context: Context,
            appId: String,
            serverUrl: String,
            channel: String = "",
            isDebug: Boolean = false,
            retryCount: Int = 2,
            commonProperties: JSONObject = JSONObject()
        ) {
            // apply fills the config before init runs, and each later call rewrites the same
            // singleton's fields.
            AnalyticsImp.init(
                context,
                SdkConfig.getInstance().apply {
                    // Only the application context is kept, so the long-lived config never holds
                    // on to an Activity.
                    this.context = context.applicationContext
                    this.appId = appId
                    this.serverUrl = serverUrl
                    this.isDebug = isDebug
                    this.channel = channel
                    this.commonProperties = commonProperties
                }
            )
        }

    }
}
