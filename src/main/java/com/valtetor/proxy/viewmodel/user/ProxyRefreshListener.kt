/*
 * Bridges referrer callbacks to a server configuration refresh. It passes the stored
 * RefreshSetting action's source and ignores the referrer string itself.
 */
package com.valtetor.proxy.viewmodel.user

import com.valtetor.proxy.utils.ReferrerTracker

/*
* 外部触发刷新节点
* */
class ProxyRefreshListener(private val action: RefreshAction) :
    ReferrerTracker.ReferrerListener {
    override fun onReferrer(refer: String) {
        UserViewModel.refreshProxySetting((action as RefreshAction.RefreshSetting).source)
    }

}
