/*
 * Holds an error code, an optional server list and a settable order.
 */
package com.valtetor.proxy.bean

data class V2rayServerConfig(val error: Int, val info: MutableList<ServerInfo>? = null, var order: String? = null)
