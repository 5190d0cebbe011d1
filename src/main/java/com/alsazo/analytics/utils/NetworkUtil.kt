/*
 * Turns the active NetworkInfo into a type string. It also shares one NetworkMonitor, registered
 * as the default network callback, which works out the type again on each network gain or loss and
 * passes it to every listener. getMonitor builds the monitor lazily, checking the volatile field
 * both outside and inside the lock, so callers racing each other get the same instance.
 */
package com.alsazo.analytics.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import java.util.concurrent.CopyOnWriteArrayList

/** The network type as events report it, and a monitor of its changes. */
object NetworkUtil {

    fun interface NetworkListener {
        fun onNetworkChanged(networkType: String)
    }

    /** Tells its listeners the new network type whenever the default network changes. */
    class NetworkMonitor(val context: Context) : ConnectivityManager.NetworkCallback() {
        /**
         * A copy-on-write list, so a listener can be added while a callback is going through the
         * list.
         */
        private val listeners = CopyOnWriteArrayList<NetworkListener>()

        fun addListener(listener: NetworkListener) {
            listeners.add(listener)
        }

        private fun changed() {
            // Reads the type from the active network, not from the Network passed to the callback.
            // After a loss this can be the remaining network or NONE.
            val type = getNetworkType(getActiveNetworkInfo(context))
            for (listener in listeners) listener.onNetworkChanged(type)
        }

        override fun onAvailable(network: Network) = changed()

        override fun onLost(network: Network) = changed()
    }

    @Volatile
    private var monitor: NetworkMonitor? = null

    @JvmStatic
    fun getMonitor(context: Context): NetworkMonitor = monitor ?: synchronized(this) {
        // Keeps the application context, so the monitor holds no activity.
        monitor ?: NetworkMonitor(context.applicationContext).also {
            try {
                (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(it)
            } catch (e: Exception) {
                // A failed registration is only logged. The monitor is still stored and returned,
                // but it then gets no callbacks.
                LogUtils.e(e)
            }
            monitor = it
        }
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun getActiveNetworkInfo(context: Context): NetworkInfo? = try {
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
    } catch (e: Exception) {
        // Any exception counts as no network, which getNetworkType reports as NONE.
        LogUtils.e(e)
        null
    }

    /** NONE when not connected; WIFI, ETHERNET, 2G to 5G, or UNKNOWN. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getNetworkType(info: NetworkInfo?): String {
        if (info == null || !info.isConnected) return "NONE"
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> "WIFI"
            ConnectivityManager.TYPE_ETHERNET -> "ETHERNET"
            ConnectivityManager.TYPE_MOBILE -> when (info.subtype) {
                // Example: a mobile network with subtype EDGE gives 2G. A mobile subtype not
                // listed in these branches falls through to 3G.
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> "2G"
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> "4G"
                TelephonyManager.NETWORK_TYPE_NR -> "5G"
                TelephonyManager.NETWORK_TYPE_UNKNOWN -> "UNKNOWN"
                else -> "3G"
            }
            else -> "UNKNOWN"
        }
    }
}
