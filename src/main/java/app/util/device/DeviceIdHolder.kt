package app.util.device

import android.os.Handler

/** Marks when the wait for the device ids at init is over. */
class DeviceIdHolder {
    @Volatile
    var expired: Boolean = false
}

class DeviceIdTimeout(private val holder: DeviceIdHolder) : Runnable {
    override fun run() {
        holder.expired = true
    }
}

/** Runs the task when its delay on the handler is over. */
class DelayedRunnable(val handler: Handler, private val task: Runnable) : Runnable {
    override fun run() {
        task.run()
    }
}
