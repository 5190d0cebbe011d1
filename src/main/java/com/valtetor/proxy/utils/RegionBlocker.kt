package com.valtetor.proxy.utils

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import java.util.HashMap

/**
 * The check runs once, on first access to this object. allowedState holds no value until
 * markBlocked, and allowed is never set back to true.
 */
object RegionBlocker {
    private val blockedMccs = HashMap<String, Int>()
    val allowedState = MutableLiveData<Boolean>()
    private var allowed = true
    val instance get() = this

    init {
        blockedMccs["cn"] = 460  //中国
        blockedMccs["cu"] = 368  //古巴
        blockedMccs["ir"] = 432  //伊朗
        blockedMccs["kp"] = 467  //朝鲜
        blockedMccs["sy"] = 417  //叙利亚

        // Each MCC is parsed on its own, so a SIM MCC that fails to parse still lets the network
        // MCC be read. One that fails stays 0, which matches no blocked entry.
        val country = DeviceUtil.getOSCountry().lowercase()
        var simMcc = 0
        var netMcc = 0
        try {
            simMcc = Integer.parseInt(DeviceUtil.getSimMcc())
        } catch (e: NumberFormatException) {
        }
        try {
            netMcc = Integer.parseInt(DeviceUtil.getNetMcc())
        } catch (e: NumberFormatException) {
        }

        if (TextUtils.equals(country, "cn") || blockedMccs.containsValue(simMcc) || blockedMccs.containsValue(
                netMcc
            )
        ) {
            //系统国家为cn，或sim卡mcc、运营商mcc在屏蔽列表中
            markBlocked()
        }
    }

    fun markBlocked() {
        allowed = false
        // LiveData.setValue is only allowed on the main thread. Other threads must use postValue.
        if (MainThreadUtil.isMainThread()) {
            allowedState.value = allowed
        } else {
            allowedState.postValue(allowed)
        }
    }
}
