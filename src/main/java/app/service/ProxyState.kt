package app.service

import com.valtetor.proxy.bean.V2rayConfig
import contract.State

/**
 * isRegister is mutable on every state, so it can change after the state is posted.
 */
sealed class ProxyState(open var isRegister: Boolean) : State {
    data class CONNECTING(override var isRegister: Boolean) : ProxyState(isRegister)

    data class CONNECTED(override var isRegister: Boolean, val config: V2rayConfig) : ProxyState(isRegister)

    data class DISCONNECT(override var isRegister: Boolean,val userTime :Long) : ProxyState(isRegister)

    data class ERROR(override var isRegister: Boolean,val errorCode: Int) : ProxyState(isRegister)
}
