/*
 * Thin static wrappers over android.util.Log that use one fixed tag; log and info are debug-level
 * aliases, and error goes to the error level.
 */
package com.valtetor.proxy.utils

import android.util.Log

class AppLogger {
    companion object {
        fun logDebug(msg: String) {
            Log.d("v2raymicro", msg)
        }

        fun logError(msg: String) {
            Log.e("v2raymicro", msg)
        }

        fun log(msg: String) = logDebug(msg)

        fun info(msg: String) = logDebug(msg)

        fun error(msg: String) = logError(msg)
    }
}
