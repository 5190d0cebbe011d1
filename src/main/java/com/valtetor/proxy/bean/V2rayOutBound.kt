/*
 * Models a shadowsocks outbound tagged proxy, with mux off and plain tcp streaming. Only settings
 * is exposed, so callers fill it by appending ServersBean entries to its servers list.
 */
package com.valtetor.proxy.bean

import java.util.ArrayList

class V2rayOutBound {
    private val mux = MuxBean(false)
    private val protocol = "shadowsocks"
    val settings = OutSettingsBean()
    private val streamSettings = StreamSettingsBean()
    private val tag = "proxy"

    data class MuxBean(var enabled: Boolean, var concurrency: Int = 8)
    data class OutSettingsBean(var servers: ArrayList<ServersBean> = arrayListOf())
    data class StreamSettingsBean(var network: String = "tcp", var security: String = "")
    data class ServersBean(val address: String, val method: String, val password: String, val port: Int) {
        var ota = false
            private set
        val level = 8
    }
}
