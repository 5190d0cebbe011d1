/*
 * Actions that request a server configuration refresh, each tagged with its source.
 */
package com.valtetor.proxy.viewmodel.user

import contract.Action

/*
* 刷新配置
* */
sealed class RefreshAction : Action {

    data class RefreshSetting(val source: String) : RefreshAction()

}
