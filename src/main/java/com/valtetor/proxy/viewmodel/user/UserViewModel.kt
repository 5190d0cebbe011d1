/*
 * Keeps one app-wide server configuration and refreshes it from a remote endpoint. A refresh can
 * start from a network-connected observer, a proxy-connected observer, or a referrer listener
 * registered through handleAction, and all of these go through refreshProxySetting. The
 * isRefreshing flag limits that method to one run at a time. Each run logs start and finish
 * analytics and fetches the config on the IO dispatcher. It then orders and converts the result,
 * caches it in memory and preferences, and posts its states and a RefreshSettingEvent.
 */
package com.valtetor.proxy.viewmodel.user

import android.text.TextUtils
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import app.network.ApiService
import app.network.ApiServiceFactory
import app.service.ProxyState
import com.google.gson.Gson
import com.valtetor.proxy.bean.ServerInfo
import com.valtetor.proxy.bean.ServerInfoGroup
import com.valtetor.proxy.bean.V2rayServerConfig
import com.valtetor.proxy.utils.AppLogger
import com.valtetor.proxy.utils.PrefsUtil
import com.valtetor.proxy.utils.ReferrerTracker
import com.alsazo.analytics.STAnalytics
import contract.Action
import contract.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object UserViewModel : BaseViewModel<UiEvent, ConfigEvent>() {

    private val apiService: ApiService =
        ApiServiceFactory.createService("https://config.example", ApiService::class.java)

    /**
     * Set before the coroutine starts and cleared only at its end, so calls that arrive
     * mid-refresh are dropped rather than queued.
     */
    var isRefreshing = false

    /**
     * Holds the last converted list; a failed fetch leaves the previous value in place.
     */
    var configList: List<ServerInfoGroup>? = null

    override fun handleAction(action: Action) {
        (action as RefreshAction).let {
            when (it) {
                is RefreshAction.RefreshSetting -> {//外部刷新节点
                    // Nothing refreshes here; the listener calls refreshProxySetting with this
                    // action's source when a referrer arrives.
                    ReferrerTracker.getInstance().setOnChangeListener(ProxyRefreshListener(it))
                }
            }
        }
    }

    val networkObserver = NetworkStateObserver() //网络状态监听

    class NetworkStateObserver : Observer<Boolean> {
        override fun onChanged(value: Boolean) {
            if (value) {//网络由断开到连接
                refreshProxySetting("network_connected") //刷新节点信息
            }
        }
    }

    val proxyObserver = ProxyStateObserver() //代理状态监听

    class ProxyStateObserver : Observer<ProxyState> {
        override fun onChanged(value: ProxyState) {
            if (value is ProxyState.ConnectedState) {//Proxy连接成功
                refreshProxySetting("proxy_connected") //刷新节点信息
            }
        }
    }

    fun refreshProxySetting(source: String) {
        AppLogger.logDebug("refreshProxySetting1==>$isRefreshing")
        if (!isRefreshing) {
            AppLogger.logDebug("refreshProxySetting2==>")
            isRefreshing = true //刷新中，避免重复刷新
            viewModelScope.launch(Dispatchers.Main) {
                val startParams = LinkedHashMap<String, String>()
                startParams["source"] = source
                STAnalytics.track("servers_refresh_start", startParams)
                postState(UiEvent.RefreshStarted)
                var errorCode = 0
                var errorMsg = ""
                // execute() blocks, which is why it runs in the IO context. errorCode takes the
                // HTTP status; if the call throws, the result is null and errorCode stays 0.
                val response = withContext(Dispatchers.IO) {
                    try {
                        val response = apiService.getProxyConfig().execute()
                        errorCode = response.code()
                        response.body()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                }
                // "1" means a non-null body was returned; a thrown call reports "0" together with
                // error code 0.
                val result = if (response == null) "0" else "1"
                val error_code = errorCode.toString()
                val finishParams = LinkedHashMap<String, String>()
                finishParams["source"] = source
                finishParams["result"] = result
                if (!TextUtils.isEmpty(error_code)) {
                    finishParams["error_code"] = error_code
                }
                if (!TextUtils.isEmpty(errorMsg)) {
                    finishParams["error_msg"] = errorMsg
                }
                STAnalytics.track("servers_refresh_finish", finishParams)
                val serverGroups = response?.run {
                    toServerGroups(this)
                }
                // Only a non-null conversion updates the cache, which is also stored as JSON under
                // config_buffer_2.
                serverGroups?.let {
                    configList = it
                    val json = Gson().toJson(serverGroups)
                    PrefsUtil.putValue("config_buffer_2", json)
                }
                isRefreshing = false
                postState(UiEvent.RefreshFinished)
                // The event carries null when the fetch failed, so subscribers can tell a failed
                // refresh from an empty list.
                postEvent(ConfigEvent.RefreshSettingEvent(serverGroups)) //服务器配置更新事件
            }
        }
    }

    /**
     * Sorts info in place by the comma-separated order string, then wraps each entry as a
     * ServerInfoGroup. For order "US,jp" the map is {us=0, jp=1}, so codes JP, DE, us sort to us,
     * JP, DE. Order entries are lowercased but not trimmed, and a repeated code keeps its last
     * index.
     */
    private fun toServerGroups(v2rayServerConfig: V2rayServerConfig): List<ServerInfoGroup> {
        val order = v2rayServerConfig.order
        if (!TextUtils.isEmpty(order) && v2rayServerConfig.info != null) {
            val orderMap = order!!.split(",").withIndex().associate { (index, code) ->
                Pair(code.lowercase(), index)
            }
            v2rayServerConfig.info.sortWith(
                ServerCodeComparator(
                    orderMap
                )
            )
        }
        val serverGroupList: MutableList<ServerInfoGroup> = ArrayList()
        v2rayServerConfig.info?.run {
            for (info in this) {
                serverGroupList.add(
                    ServerInfoGroup(
                        info.id,
                        info.name,
                        info.code,
                        info.signal,
                        info.serverList
                    )
                )
            }
        }
        return serverGroupList
    }

    class ServerCodeComparator(private val orderMap: Map<String, Int>) :
        Comparator<ServerInfo> {
        override fun compare(o1: ServerInfo, o2: ServerInfo): Int {
            // Codes missing from the map sort last, and compareValues avoids the overflow that
            // subtracting MAX_VALUE could cause.
            val order1 = orderMap[o1.code.lowercase()] ?: Int.MAX_VALUE
            val order2 = orderMap[o2.code.lowercase()] ?: Int.MAX_VALUE
            return compareValues(order1, order2)
        }
    }

}
