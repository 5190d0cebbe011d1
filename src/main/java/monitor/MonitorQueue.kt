/*
 * Drives a repeating health check of three report queues: each cycle starts one report task per
 * runtime, then a minute later MonitorTask inspects and resets the three shared status fields.
 */
package monitor

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.alsazo.quality.QualityLog
import kotlinx.coroutines.runBlocking
import report.ReportType
import app.taskqueue.MonitorQueueCountLambda

class MonitorQueue  : EventQueue("MonitorQueue") {


    var reportPending: Boolean = false //上报信号

    @Volatile
    var firstStatus: Int = 1 //一级队列状态

    var secondStatus: Int = 1 //二级队列状态

    var thirdStatus: Int = 1  //三级队列状态





     fun scheduleReports() {
         // A null count is skipped, as is any count up to 100; a count of 101 or more is reported.
         runBlocking { MonitorQueueCountLambda()() }.let {
             if (it != null && it>100) {
                 // 数据队列异常
                 QualityLog.getInstance().report(2014, "")
             }
         }

         //一级数据上报  立即执行
         val coreQueue = CoreRuntime.getInstance()
         coreQueue.executor.execute(EventTask(coreQueue, ReportType.CORE))

         //二级数据上报  立即执行
         val dataQueue = DataRuntime.getInstance()
         dataQueue.executor.execute(EventTask(dataQueue, ReportType.DATA))

         //三级数据上报  立即执行
         val logQueue = LogRuntime.getInstance()
         logQueue.executor.execute(EventTask(logQueue, ReportType.LOG))

         //60秒后执行，监控启动加载运行情况
         val handler = Handler(Looper.getMainLooper())
         // Posting on the main looper means the wait does not block a queue thread; MonitorTask
         // type 1 then moves the check back onto this queue.
         handler.postDelayed(MonitorTask(this, 1),60000)
    }



    /** Starts the report cycle once; each check 60 seconds later starts the next one. */
    fun start() {
        if (reportPending) return
        reportPending = true
        executor.execute(EventTask(this, MonitorTask(this, 0)))
    }

    /**
     * Reports whether ad tracking is limited; if the lookup throws, it reports the same code as
     * the unlimited case.
     */
    fun checkAdTracking(context: Context) {
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            if (adInfo.isLimitAdTrackingEnabled) {
                // 用户启用了广告追踪限制
                QualityLog.getInstance().report(2015, "")
            } else {
                // 用户未启用广告追踪限制
                QualityLog.getInstance().report(2016, "")
            }
        } catch (e: java.lang.Exception) {
            QualityLog.getInstance().report(2016, "")
        }


    }


    companion object {

        @Volatile
        private var instance: MonitorQueue? = null

        /**
         * Double-checked locking: the volatile field lets the unlocked first check skip the lock
         * once the instance exists, and the second check keeps two threads that both saw null from
         * creating two instances.
         */
        fun getInstance(): MonitorQueue? {

            if (instance == null) {
                synchronized(MonitorQueue::class.java) {
                    if (instance == null) {
                        instance = MonitorQueue()
                    }
                }
            }
            return instance
        }
    }
}
