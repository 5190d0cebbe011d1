package com.alsazo.quality

object PerfLogger {
    private const val TAG = "PerfLog"
    private val timers = HashMap<String, Long>()

    /**
     * Always returns 0, never null, despite the nullable type.
     */
    fun getLogLevel(): Int? {
        return 0
    }

    fun logAction(action: QualityAction, elapsedTime: Long) {
    }
}
