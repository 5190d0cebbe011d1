/*
 * Runs one step of the monitor cycle, chosen by type: 0 and any other unmatched type start
 * reports, 1 hops from the main looper to the monitor executor, and 2 checks queue statuses and
 * queues the next cycle.
 */
package monitor

import com.alsazo.quality.QualityLog

class MonitorTask(val owner: MonitorQueue, val type :Int) : Runnable {
    override fun run() {
        when (type) {
            0 -> {
                owner.scheduleReports();
            }
            1 -> {
                // 在监控队列中执行状态检查
                MonitorQueue.getInstance()?.let {
                    val monitorTask = MonitorTask(owner,2)
                    it.executor.execute(EventTask(it,monitorTask))
                }
            }
            2 -> {
                // 状态不为 1 时上报对应队列线程的堆栈，之后统一置为 2
                if (owner.firstStatus != 1) {
                    val s = CoreRuntime.getInstance().thread.stackTrace.joinToString("\n")
                    QualityLog.getInstance().report(4001, s)
                }

                if (owner.secondStatus != 1) {
                    val s = DataRuntime.getInstance().thread.stackTrace.joinToString("\n")
                    QualityLog.getInstance().report(4002, s)
                }

                if (owner.thirdStatus != 1) {
                    val s = LogRuntime.getInstance().thread.stackTrace.joinToString("\n")
                    QualityLog.getInstance().report(4003, s)
                }

                // Resetting all three to 2 means the next check reports a queue's thread stack
                // unless its status is set back to 1 in between.
                owner.firstStatus = 2
                owner.secondStatus = 2
                owner.thirdStatus = 2
                // Type 3 falls to the else branch, so clearing reportPending ends the cycle after
                // this check.
                if (owner.reportPending) {
                    MonitorQueue.getInstance()?.let {monitor->
                        val monitorTask = MonitorTask(owner,3)
                        monitor.executor.execute(EventTask(monitor,monitorTask))
                    }


                }
            }
            else -> {
                owner.scheduleReports();
            }
        }
    }
}
