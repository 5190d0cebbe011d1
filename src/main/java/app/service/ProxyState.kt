/*
 * Models the proxy connection's lasting status as connecting, connected with its config,
 * disconnected with a duration, or an error code; every state carries a mutable isRegister flag.
 */
package app.service

import com.valtetor.proxy.bean.V2rayConfig
import contract.State

sealed class ProxyState(open var isRegister: Boolean) : State {
    data class ConnectingState(override var isRegister: Boolean) : ProxyState(isRegister)

    data class ConnectedState(override var isRegister: Boolean, val config: V2rayConfig) : ProxyState(isRegister)

    data class DisconnectState(override var isRegister: Boolean,val duration :Long) : ProxyState(isRegister)

    data class ErrorState(override var isRegister: Boolean,val code: Int) : ProxyState(isRegister)
}
