package com.alsazo.quality

import android.util.Log
import monitor.LogRuntime

/**
 * The SDK's quality log: failures inside the SDK are reported with a code, a message and an
 * extra text, and written on the log queue.
 */
class QualityLog private constructor() {

    fun report(code: Int, message: String?, extra: String? = null, level: Int = LEVEL_ERROR) {
        val line = "code=$code, level=$level, msg=${message ?: ""}, extra=${extra ?: ""}"
        LogRuntime.getInstance().offer(Runnable { Log.println(if (level >= LEVEL_ERROR) Log.ERROR else Log.WARN, TAG, line) })
    }

    fun log(code: Int, message: String?, extra: String? = null) = report(code, message, extra)

    fun reportError(code: Int, message: String?, extra: String?) = report(code, message, extra)

    fun e(message: String?, code: Int, extra: String? = null) = report(code, message, extra)

    fun logger(): QualityLog = this

    companion object {
        const val TAG = "QualityLog"
        const val LEVEL_ERROR = 2

        @JvmField
        val instance = QualityLog()

        @JvmStatic
        fun getInstance(): QualityLog = instance

        @JvmStatic
        fun getLogger(): QualityLog = instance
    }
}
