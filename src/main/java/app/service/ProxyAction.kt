package app.service

import com.valtetor.proxy.bean.V2rayConfig
import contract.Action

/**
 * Actions go through dispatch to handleAction; only ConnectProxy carries data.
 */
sealed class ProxyAction : Action {

    /**
     * 取消代理链接
     */
    object CancelConnect : ProxyAction()

    /**
     * 停止代理
     */
    object StopProxy : ProxyAction()

    data class ConnectProxy(val configList: List<V2rayConfig>) : ProxyAction()
    object ClearV2ray : ProxyAction()
    object SelectServer : ProxyAction()
    object PingTest : ProxyAction()
    object ResetStats : ProxyAction()
    object CheckUpdate : ProxyAction()
    object RefreshStats : ProxyAction()
    object ReloadProxy : ProxyAction()
}
