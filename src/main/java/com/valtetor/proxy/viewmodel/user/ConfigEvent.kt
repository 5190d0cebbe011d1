/*
 * Events that carry the refreshed server groups, or null after a failed refresh.
 */
package com.valtetor.proxy.viewmodel.user

import com.valtetor.proxy.bean.ServerInfoGroup
import contract.Event

sealed class ConfigEvent : Event {

    data class RefreshSettingEvent(val config: List<ServerInfoGroup>?) : ConfigEvent()
}
