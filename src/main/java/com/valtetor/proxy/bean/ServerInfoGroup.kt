/*
 * Carries ServerInfo's id, name, code, signal and server list, without vip or load.
 */
package com.valtetor.proxy.bean

data class ServerInfoGroup(
    val id: String,
    val name: String,
    val code: String,
    val signal: Int,
    val serverList: List<ServerItem>
)
