/*
 * Times paired quality steps and logs each duration at debug level. The shared timers map, guarded
 * by its own lock, links a BEGIN to its END through the action name with the suffix removed.
 */
package com.alsazo.quality

import com.alsazo.analytics.utils.LogUtils

object PerfLogger {
    private const val TAG = "PerfLog"
    private val timers = HashMap<String, Long>()

    fun getLogLevel(): Int? {
        return 0
    }

    fun logAction(action: QualityAction, elapsedTime: Long) {
        LogUtils.d(TAG, "${action.name}: $elapsedTime ms")
    }

    /** A BEGIN action starts its step's timer; the matching END logs the time since then. */
    @JvmStatic
    @JvmOverloads
    fun record(action: QualityAction, time: Long = System.currentTimeMillis()) {
        // Any name that does not end in BEGIN is handled as an END.
        if (action.name.endsWith("BEGIN")) begin(action, time, null) else end(action, time, null)
    }

    fun onAction(action: QualityAction, time: Long) = record(action, time)

    @Suppress("UNUSED_PARAMETER")
    fun begin(action: QualityAction, time: Long, extra: String?) {
        // A repeated BEGIN overwrites the earlier start time.
        synchronized(timers) { timers[action.name.removeSuffix("BEGIN")] = time }
    }

    @Suppress("UNUSED_PARAMETER")
    fun end(action: QualityAction, time: Long, extra: String?) {
        // For example, X_BEGIN at 1000 then X_END at 1250 logs 250 ms. An END with no stored
        // start, such as a second END, logs nothing.
        val start = synchronized(timers) { timers.remove(action.name.removeSuffix("END")) } ?: return
        logAction(action, time - start)
    }
}
