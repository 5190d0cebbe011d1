package monitor

import com.alsazo.analytics.utils.LogUtils
import report.ReportType

/**
 * A task for a queue: runs the Runnable, or, given a ReportType, marks that queue as alive for
 * the monitor's next check.
 */
class EventTask private constructor(
    val queue: EventQueue,
    private val task: Runnable?,
    private val type: ReportType?
) : Runnable {

    constructor(queue: EventQueue, task: Runnable) : this(queue, task, null)

    constructor(queue: EventQueue, type: ReportType) : this(queue, null, type)

    override fun run() {
        try {
            task?.run()
        } catch (e: Exception) {
            LogUtils.e(e)
        }
        val monitor = MonitorQueue.getInstance() ?: return
        when (type) {
            ReportType.CORE -> monitor.firstStatus = 1
            ReportType.DATA -> monitor.secondStatus = 1
            ReportType.LOG -> monitor.thirdStatus = 1
            null -> {}
        }
    }
}
