/*
 * One server entry whose ports come as a list, and whose JSON key server fills serverType.
 */
package com.valtetor.proxy.bean

import com.google.gson.annotations.SerializedName

data class ServerItem(
    val ip: String,
    val port: List<Int>,
    val pwd: String,
    val rank: Int,
    val load: Int,
    @SerializedName("server")
    val serverType: Int
)
