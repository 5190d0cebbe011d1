/*
 * Timer helpers let callers mark a named event as started, paused, resumed or ended. Start, pause
 * and resume read SystemClock.elapsedRealtime on the calling thread and submit an AnalyticsTask
 * with the event name, that time and a code (0, 1 or 2) to Core's executor. Ending instead calls
 * AnalyticsImp.trackTimed directly with the event's properties.
 */
package com.alsazo.analytics

import android.os.SystemClock
import analytics.AnalyticsImp
import monitor.Core
import org.json.JSONObject
import analytics.tasks.AnalyticsTask

open class STAnalyticsUtils {

    companion object {

        // 记录计时开始，任务交给执行器处理
        @JvmStatic
        fun trackTimerStart(eventName: String){
            // 访问实例（可能触发其初始化）
            AnalyticsImp.getInstance()
            // The clock is read here, before queuing, so executor delay stays out of the recorded
            // time; elapsedRealtime is also unaffected by wall-clock changes.
            val nowTime = SystemClock.elapsedRealtime()
            Core.getInstance().execute(AnalyticsTask(eventName, nowTime, 0))
        }

        // 结束计时
        @JvmStatic
        @JvmOverloads
        fun trackTimerEnd(eventName: String, properties: JSONObject = JSONObject()){
            (AnalyticsImp.getInstance() as AnalyticsImp).trackTimed(eventName, properties)
        }

        // 使用Map形式的属性结束计时
        @JvmStatic
        fun trackTimerEnd(eventName: String, properties: Map<String, Any>){
            val analytics = AnalyticsImp.getInstance()
            val kProperties = JSONObject(properties.toMap())
            (analytics as AnalyticsImp).trackTimed(eventName, kProperties)
        }

        // 提供暂停计时器的方法
        @JvmStatic
        fun trackTimerPause(eventName: String){
            AnalyticsImp.getInstance()
            val nowTime = SystemClock.elapsedRealtime()
            Core.getInstance().execute(AnalyticsTask(eventName, nowTime, 1))
        }

        // 提供恢复计时器的方法
        @JvmStatic
        fun trackTimerResume(eventName: String){
            AnalyticsImp.getInstance()
            val nowTime = SystemClock.elapsedRealtime()
            Core.getInstance().execute(AnalyticsTask(eventName, nowTime, 2))
        }
    }

}
