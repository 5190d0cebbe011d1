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
import kotlin.concurrent.write
import android.os.SystemClock

class TimeCalibration private constructor() {
    val uuid: String = SdkInfo.generateUuid()
    @Volatile var gapTime: Long = 0L; private set
    @Volatile var dbTime: Long = 0L; private set
    var gap: Long = 0L; private set
    val rwl: ReentrantReadWriteLock = ReentrantReadWriteLock()
    var verifying: AtomicBoolean = AtomicBoolean(false)

    /**
     * Both stored times are reset to zero only when the device check passes, so otherwise stored
     * values are left as they were.
     */
    init { if(DeviceInfo.isMainProcess(SdkConfig.instance.context)) {
            TaskQueue.get().launchSequential(SetLatestNetTimeLambda(EventDataAdapter.getInstance(), 0L))
            TaskQueue.get().launchSequential(SetLatestGapTimeLambda(EventDataAdapter.getInstance(), 0L))
        }
    }

    /**
     * Reads take the read lock; the setters are private, so only this class writes these fields.
     */
    val currentGapTime: Long get() { rwl.read { return gapTime } }
    val currentDbTime: Long get() { rwl.read { return dbTime } }

    /**
     * Keeps a server time (the Date of an upload answer): dbTime is the latest net time, gapTime
     * the gap from elapsedRealtime to it, gap the gap from the device clock; both are stored.
     */
    fun update(netTime: Long) {
        if (netTime <= 0L) return
        rwl.write {
            dbTime = netTime
            gapTime = netTime - SystemClock.elapsedRealtime()
            gap = netTime - System.currentTimeMillis()
        }
        EventDataAdapter.getInstanceOrNull()?.let {
            TaskQueue.get().launchSequential(SetLatestNetTimeLambda(it, netTime))
            TaskQueue.get().launchSequential(SetLatestGapTimeLambda(it, gapTime))
        }
    }

    /** The wall-clock time of an elapsedRealtime, from server time once known (then true). */
    fun eventTime(elapsed: Long): Pair<Long, Boolean> = rwl.read {
        if (dbTime > 0L) Pair(elapsed + gapTime, true)
        else Pair(System.currentTimeMillis() - (SystemClock.elapsedRealtime() - elapsed), false)
    }
    /**
     * Built once on first access; SYNCHRONIZED makes concurrent first callers share the same
     * instance.
     */
    companion object { val instance: TimeCalibration by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { TimeCalibration() } }
}
