/*
 * Runs work on the main thread. It runs inline when the caller is already there; otherwise it
 * posts to the main Looper's queue, so off-main callers return before the runnable has run.
 */
package com.valtetor.proxy.utils

import android.os.Handler
import android.os.Looper

class MainThreadUtil {
    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())

        fun runOnMain(runnable: Runnable) {
            if (isMainThread()) {
                runnable.run()
            } else {
                mainHandler.post(runnable)
            }
        }

        fun post(runnable: Runnable) = runOnMain(runnable)

        fun runOnMainThread(runnable: Runnable) = runOnMain(runnable)

        fun isMainThread(): Boolean {
            return Looper.myLooper() == Looper.getMainLooper()
        }
    }

}
