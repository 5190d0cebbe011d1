/*
 * Publishes connectivity changes to networkLiveData. On first access it registers through the
 * application context, using a network callback on API levels above Lollipop and a
 * CONNECTIVITY_ACTION broadcast receiver otherwise. Each event rereads isNetworkAvailable instead
 * of trusting the event itself. networkLiveData holds no value until the first event arrives.
 */
package com.valtetor.proxy.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import androidx.lifecycle.MutableLiveData
import com.valtetor.proxy.App

object NetworkUtil {
    private val application = App.getApp()
    val networkLiveData = MutableLiveData<Boolean>()

    init {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            val connMgr = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val req = NetworkRequest.Builder().build()

            connMgr.registerNetworkCallback(req, object : ConnectivityManager.NetworkCallback() {

                // 网络可用的回调
                override fun onAvailable(network: Network) {
                    notifyNetworkChanged()
                }

                // 网络丢失的回调
                override fun onLost(network: Network) {
                    // Because the state is reread here, losing one network still reports true
                    // while another network is active.
                    notifyNetworkChanged()
                }
            })
        } else {
            val intentFilter = IntentFilter()
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            application.registerReceiver(
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                            notifyNetworkChanged()
                        }
                    }
                },
                intentFilter
            )
        }
    }

    private fun notifyNetworkChanged() {
        val connected = isNetworkAvailable
        // setValue may only be called on the main thread, so callbacks that arrive on other
        // threads use postValue, which applies the value later on the main thread.
        if (MainThreadUtil.isMainThread()) {
            networkLiveData.value = connected
        } else {
            networkLiveData.postValue(connected)
        }
    }

    val isNetworkAvailable: Boolean
        get() {
            val connectivityManager =
                application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Returns null when there is no active network, and that counts as offline below.
            val network = connectivityManager.activeNetworkInfo
            if (network != null) {
                return network.isConnected
            }
            return false
        }
}
