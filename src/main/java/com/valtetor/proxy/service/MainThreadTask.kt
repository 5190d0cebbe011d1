package com.valtetor.proxy.service

/**
 * Posted to the main thread by the service: kind 0 after time was added, kind 1 once connected.
 * Both (re)start the countdown from the service's remainTime.
 */
class MainThreadTask(private val service: V2rayService, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0, 1 -> service.mTimingTask.start(service.remainTime)
        }
    }
}
