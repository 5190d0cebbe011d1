/*
 * Bridges UI actions to a bound proxy service over its AIDL interface and turns the service's
 * callbacks back into posted state and events. handleAction dispatches each ProxyAction.
 * Connecting needs a binding first, so applyConfigs parks the configs in pendingConfigs and binds,
 * and onServiceConnected registers a ServiceCallback and replays them. The callback keeps the last
 * state, config, remaining time and speed stats in volatile fields, which the Get* actions later
 * send back as events. onServiceDisconnected clears the binder and any parked configs.
 */
package app.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import androidx.lifecycle.MutableLiveData
import app.aidl.V2rayCallback
import app.aidl.V2rayServiceApi
import com.valtetor.proxy.App
import com.valtetor.proxy.bean.SpeedStats
import com.valtetor.proxy.bean.V2rayConfig
import com.valtetor.proxy.service.V2rayService
import com.alsazo.analytics.STAnalytics
import contract.Action
import contract.BaseViewModel
import java.util.LinkedHashMap
import java.util.Random

/**
 * One process-wide instance serves as both the view model and the ServiceConnection passed to
 * bindService, so binding callbacks arrive here.
 */
object V2rayController : BaseViewModel<ProxyState, ProxyEvent>(), ServiceConnection {

    private val app = App.getApp()

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. applyConfigs checks this
     * flag, not remoteService, to decide whether it must bind first.
     */
    private var serviceBound = false
    private var remoteService: V2rayServiceApi? = null
    /**
     * Configs held while a bind is in progress. onServiceConnected replays them once, and they are
     * dropped on disconnect or when a start is issued.
     */
    private var pendingConfigs: List<V2rayConfig>? = null
    /**
     * Volatile because callback methods may run on binder threads while handleAction reads these
     * fields.
     */
    @Volatile
    private var lastState: ProxyState? = null
    @Volatile
    private var lastRemainTime = 0L


    @Volatile
    private var speedStats: SpeedStats? = null

    @Volatile
    var mLastProxyConfig: V2rayConfig? = null

    @Volatile
    var mIsConnected: Boolean = false

    val isConnected: Boolean
        get() = mIsConnected

    /**
     * The cast throws ClassCastException for any Action that is not a ProxyAction.
     */
    override fun handleAction(action: Action) {
        val proxyAction = action as ProxyAction

        when (proxyAction) {
            is ProxyAction.BindService -> {
                bindService()
            }
            is ProxyAction.ReloadProxy -> {
                lastState?.isRegister = true
                stateLiveData = MutableLiveData()
                eventLiveData = MutableLiveData()
            }

            is ProxyAction.ConnectProxy -> {
                applyConfigs(proxyAction.configList)
            }

            is ProxyAction.Disconnect -> {
                // With no binding there is nothing to stop, so the action is ignored.
                if (serviceBound) {
                    try {
                        remoteService?.stop()
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                }
            }

            is ProxyAction.AddTime -> {
                if (lastState is ProxyState.ConnectedState) {
                    // Applies only while connected and asks for a random extra of 30 to 90
                    // minutes. For example, nextInt(61)=15 gives 45*60*1000 = 2,700,000 ms.
                    remoteService?.addTime((Random().nextInt(61) + 30) * 60L * 1000L)
                }
            }

            is ProxyAction.GetLastMonitorStats -> {
                postEvent(ProxyEvent.LastMonitorStatsEvent(speedStats))
            }

            is ProxyAction.GetLastProxyConfig -> {
                postEvent(ProxyEvent.LastProxyConfigEvent(mLastProxyConfig))
            }

            is ProxyAction.GetLastRemainTime -> {
                postEvent(ProxyEvent.LastRemainTimeEvent(lastRemainTime))
            }
            is ProxyAction.GetUseTime -> {
                try {
                    // Reports 0 when unbound. Any exception from the remote call is swallowed, and
                    // then no event is posted.
                    val useTime = remoteService?.getUseTime() ?: 0L
                    postEvent(ProxyEvent.GetUseTimeEvent(useTime))
                } catch (e: java.lang.Exception) {

                }

            }

            is ProxyAction.CheckConnected -> {
                postEvent(ProxyEvent.IsConnectedEvent(mIsConnected))
            }
        }
    }

    /**
     * Uses the binder's local interface directly when it implements V2rayServiceApi and otherwise
     * wraps the binder in the proxy class. It then registers a new callback and replays any parked
     * configs.
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        serviceBound = true
        val ii = service.queryLocalInterface("com.valtetor.proxy.aidl.IV2rayService")
        remoteService = if (ii != null && ii is V2rayServiceApi) {
            ii
        } else {
            V2rayServiceApi.V2rayServiceStub.V2rayServiceProxy(service)
        }
        try {
            remoteService?.registerCallback(ServiceCallback())
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        // serviceBound is already true here, so applyConfigs calls start instead of binding again.
        pendingConfigs?.let { applyConfigs(it) }

    }

    /**
     * Parked configs are discarded here, so a later ConnectProxy must supply its configs again.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        serviceBound = false
        remoteService = null
        pendingConfigs = null
    }


    /**
     * Receives service notifications. The connection-phase methods each overwrite lastState and
     * post it, which lets bindService re-post the latest state to new observers.
     */
    private class ServiceCallback : V2rayCallback.Stub() {
        override fun onSpeedStats(monitorStats: SpeedStats) {
            speedStats = monitorStats
            postEvent(ProxyEvent.MonitorStatsEvent(monitorStats))
        }

        /**
         * This is the only place mIsConnected becomes true. totalTime is not used.
         */
        override fun onConnected(isRegister: Boolean, config: V2rayConfig, totalTime: Long, remainTime: Long) {
            mIsConnected = true
            mLastProxyConfig = config
            lastRemainTime = remainTime
            lastState = ProxyState.ConnectedState(isRegister, config)
            postState(lastState!!)
        }

        /**
         * Error, connecting and disconnected callbacks all clear the connected flag and the last
         * config before posting their state.
         */
        override fun onError(isRegister: Boolean, errorCode: Int) {
            mIsConnected = false
            mLastProxyConfig = null
            lastState = ProxyState.ErrorState(isRegister, errorCode)
            postState(lastState!!)
        }

        /**
         * Sends the reported ip and message to analytics under a fixed error code. No state or
         * event is posted.
         */
        override fun onMessage(ip: String, extra: String) {
            val map: MutableMap<String, Any> = LinkedHashMap()
            map["error_code"] = 3007
            map["ip_address"] = ip
            map["error_msg"] = extra
            STAnalytics.track("testing_fail", map)
        }

        override fun onTimeAdded(totalTime: Long, remainTime: Long, addedTime: Long) {
            // Converts milliseconds to whole minutes with truncation, so 2,700,000 ms becomes 45
            // and 119,999 ms becomes 1.
            postEvent(ProxyEvent.AddTimeEvent((addedTime / 60 / 1000).toInt()))
        }

        override fun onCountDown(remainTime: Long) {
            lastRemainTime = remainTime
            postEvent(ProxyEvent.CountDownEvent(remainTime))
        }

        override fun onConnecting(isRegister: Boolean) {
            mIsConnected = false
            mLastProxyConfig = null
            lastState = ProxyState.ConnectingState(isRegister)
            postState(lastState!!)
        }

        override fun onDisconnected(isRegister: Boolean, useTime: Long) {
            mIsConnected = false
            mLastProxyConfig = null
            lastState = ProxyState.DisconnectState(isRegister, useTime)
            postState(lastState!!)
        }

    }

    /**
     * When already bound, this re-posts the cached state instead of binding again, and posts
     * nothing if no state is cached yet. BIND_AUTO_CREATE starts the service if it is not running.
     */
    fun bindService() {
        if (remoteService != null) {
            lastState?.let { postState(it) }
            return
        }
        val intent = Intent(app, V2rayService::class.java)
        app.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }


    /**
     * When unbound, this posts a connecting state at once so the UI reacts before the bind
     * completes, then parks the configs and binds. A second call before the connection completes
     * replaces the parked list.
     */
    private fun applyConfigs(configs: List<V2rayConfig>) {
        if (!serviceBound) {
            lastState = ProxyState.ConnectingState(false)
            postState(lastState!!)
            pendingConfigs = configs
            bindService()
            return
        }
        pendingConfigs = null
        try {
            // Passes a new mutable copy of the list. A RemoteException is only logged, so no error
            // state is posted for it.
            remoteService?.start(configs.toMutableList())
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }
}
