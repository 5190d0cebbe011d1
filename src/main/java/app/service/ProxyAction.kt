/*
 * Lists the commands a view model can receive to manage the proxy: adding time, binding the
 * service, connecting with a config list, querying stored values and status, disconnecting and
 * reloading.
 */
package app.service

import com.valtetor.proxy.bean.V2rayConfig
import contract.Action

sealed class ProxyAction : Action {

    /**
     * 加时
     */
    object AddTime : ProxyAction()

    /**
     * 绑定服务
     */
    object BindService : ProxyAction()

    data class ConnectProxy(val configList: List<V2rayConfig>) : ProxyAction()
    object GetLastMonitorStats : ProxyAction()
    object GetLastProxyConfig : ProxyAction()
    object GetLastRemainTime : ProxyAction()
    object GetUseTime : ProxyAction()
    object CheckConnected : ProxyAction()
    object Disconnect : ProxyAction()
    object ReloadProxy : ProxyAction()
}
