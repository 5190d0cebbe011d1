package com.valtetor.proxy.service

/**
 * Keeps the one running countdown; TickCountDownTimer reports its ticks to listener.
 */
class CountdownHolder(@JvmField val listener: TimeListener) {
    private var timer: TickCountDownTimer? = null

    fun start(millis: Long) {
        cancel()
        timer = TickCountDownTimer(millis, this).also { it.start() }
    }

    fun cancel() {
        timer?.cancel()
        timer = null
    }
}
