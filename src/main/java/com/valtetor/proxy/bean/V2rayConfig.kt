/*
 * Describes one proxy server with its region, rank and type, and turns it into a Parcel and back
 * through writeToParcel and CREATOR. Values are read back by position, so both methods must keep
 * the same field order.
 */
package com.valtetor.proxy.bean

import android.os.Parcel
import android.os.Parcelable

data class V2rayConfig(
    val server: String,
    val serverPort: Int,
    val password: String,
    val regionCode: String,
    val regionName: String,
    val rank: Int,
    val serverType: Int
) : Parcelable {
    /**
     * Fixed cipher name that is never written to the parcel, so every rebuilt copy gets this same
     * value.
     */
    val entryMethod: String = "aes-256-gcm"

    // 判断是否使用 v2ray 服务器
    val isV2rayServer: Boolean get() {
        return serverType == 1
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(server)
        parcel.writeInt(serverPort)
        parcel.writeString(password)
        parcel.writeString(regionCode)
        parcel.writeString(regionName)
        parcel.writeInt(rank)
        parcel.writeInt(serverType)
    }

    companion object CREATOR : Parcelable.Creator<V2rayConfig> {
        override fun createFromParcel(parcel: Parcel): V2rayConfig {
            // Each string is unwrapped with !!, so a null string in the parcel throws here.
            return V2rayConfig(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<V2rayConfig?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
