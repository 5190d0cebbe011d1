/*
 * Carries one sample of upload and download byte counts between processes as a Parcelable.
 */
package com.valtetor.proxy.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * Rates are the bytes of the last interval, totals the bytes since the connection started.
 */
data class SpeedStats(
    val txRate: Long,
    val rxRate: Long,
    val txTotal: Long,
    val rxTotal: Long
) : Parcelable {

    /**
     * The write order here must match the constructor argument order in createFromParcel (tx rate,
     * rx rate, tx total, rx total), or the values come back in the wrong fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(txRate)
        parcel.writeLong(rxRate)
        parcel.writeLong(txTotal)
        parcel.writeLong(rxTotal)
    }

    companion object CREATOR : Parcelable.Creator<SpeedStats> {
        override fun createFromParcel(parcel: Parcel): SpeedStats {
            return SpeedStats(parcel.readLong(), parcel.readLong(), parcel.readLong(), parcel.readLong())
        }

        override fun newArray(size: Int): Array<SpeedStats?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
}
