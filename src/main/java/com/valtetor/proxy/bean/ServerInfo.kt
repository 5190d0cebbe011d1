/*
 * Parsed server entry whose svrlist JSON key fills serverList, while the other fields map by their
 * own names.
 */
package com.valtetor.proxy.bean

import com.google.gson.annotations.SerializedName

data class ServerInfo(
    val id: String,
    val name: String,
    val code: String,
    val vip: Int,
    @SerializedName("svrlist")
    val serverList: List<ServerItem>,
    val load: Int,
    val signal: Int
)
