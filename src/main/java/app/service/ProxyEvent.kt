/*
 * Defines the one-off replies sent for the proxy commands: countdown ticks, speed stats, stored
 * config, remaining and used time, added time and connection checks. Nullable stats and config let
 * a Last reply carry no value.
 */
package app.service

import com.valtetor.proxy.bean.SpeedStats
import com.valtetor.proxy.bean.V2rayConfig
import contract.Event

sealed class ProxyEvent : Event {
    data class CountDownEvent(val remainTime: Long) : ProxyEvent()
    data class MonitorStatsEvent(val stats: SpeedStats) : ProxyEvent()
    data class LastMonitorStatsEvent(val stats: SpeedStats?) : ProxyEvent()
    data class LastProxyConfigEvent(val config: V2rayConfig?) : ProxyEvent()
    data class LastRemainTimeEvent(val remainTime: Long) : ProxyEvent()

    data class AddTimeEvent(val addTime: Int) : ProxyEvent()

    data class GetUseTimeEvent(val useTime: Long) : ProxyEvent()
    data class IsConnectedEvent(val isConnected: Boolean) : ProxyEvent()
}
