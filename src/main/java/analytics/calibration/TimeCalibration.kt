package analytics.calibration

import analytics.data.EventDataAdapter
import analytics.data.SetLatestGapTimeLambda
import analytics.data.SetLatestNetTimeLambda
import app.sdk.SdkInfo
import app.config.SdkConfig
import app.taskqueue.launchSequential
import app.util.device.DeviceInfo
import monitor.TaskQueue

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock

import kotlin.LazyThreadSafetyMode
import kotlin.concurrent.read

class TimeCalibration private constructor() {
    val uuid: String = SdkInfo.generateUUID()
    @Volatile var gamTime: Long = 0L; private set
    @Volatile var dbTime: Long = 0L; private set
    var gap: Long = 0L; private set
    val rwl: ReentrantReadWriteLock = ReentrantReadWriteLock()
    var verifying: AtomicBoolean = AtomicBoolean(false)

    /**
     * Both stored times are reset to zero only when the device check passes, so otherwise stored
     * values are left as they were.
     */
    init { if(DeviceInfo.isAllowed(SdkConfig.instance.config())) {
            TaskQueue.get().launchSequential(SetLatestNetTimeLambda(EventDataAdapter.instance, 0L, null))
            TaskQueue.get().launchSequential(SetLatestGapTimeLambda(EventDataAdapter.instance, 0L, null))
        }
    }

    /**
     * Reads take the read lock; the setters are private, so only this class writes these fields.
     */
    val currentGamTime: Long get() { rwl.read { return gamTime } }
    val currentDbTime: Long get() { rwl.read { return dbTime } }
    /**
     * Built once on first access; SYNCHRONIZED makes concurrent first callers share the same
     * instance.
     */
    companion object { val instance: TimeCalibration by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { TimeCalibration() } }
}
