package com.valtetor.proxy.bean

/**
 * info and order default to null, so callers must null-check both.
 */
data class V2rayServerConfig(val error: Int, val info: List<ServerInfo>? = null, var order: String? = null)
