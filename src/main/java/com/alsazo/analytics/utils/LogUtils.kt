package com.alsazo.analytics.utils

import android.util.Log

/**
 * The SDK's log: e for failures, d for debug output, w for caught exceptions (as warnings).
 */
object LogUtils {
    private const val TAG = "STAnalytics"

    @JvmStatic
    fun e(throwable: Throwable?) {
        Log.e(TAG, throwable?.message ?: "", throwable)
    }

    @JvmStatic
    fun e(message: String?) {
        Log.e(TAG, message ?: "")
    }

    @JvmStatic
    fun d(tag: String?, message: String?) {
        Log.d(tag ?: TAG, message ?: "")
    }

    @JvmStatic
    fun w(message: String?) = w(TAG, message)

    @JvmStatic
    fun w(tag: String?, message: String?) {
        Log.w(tag ?: TAG, message ?: "")
    }
}
