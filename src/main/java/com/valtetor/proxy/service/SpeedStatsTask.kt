package com.valtetor.proxy.service

import android.os.Handler
import android.os.Looper
import com.valtetor.proxy.bean.SpeedStats
import libv2ray.V2RayPoint

/**
 * While running, reads the core's per-interval byte counts once a second, adds them to the
 * totals and hands both to the listener on the main thread.
 */
class SpeedStatsTask(private val point: V2RayPoint, private val listener: SpeedStatsListener) {
    var running = false
    var txBytes = 0L
    var rxBytes = 0L
    val handler = Handler(Looper.getMainLooper())

    val runnable: Runnable = object : Runnable {
        override fun run() {
            if (!running) {
                return
            }
            val tx = point.queryStats("proxy", "uplink")
            val rx = point.queryStats("proxy", "downlink")
            txBytes += tx
            rxBytes += rx
            listener.onSpeedStats(SpeedStats(tx, rx, txBytes, rxBytes))
            handler.postDelayed(this, 1000L)
        }
    }
}
