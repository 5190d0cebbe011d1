/*
 * Reports whether the device has a usable active network. It first checks ACCESS_NETWORK_STATE
 * through reflection, trying the support-library ContextCompat before the AndroidX one.
 * ConnectivityManager is queried only when that permission is not known to be denied, and any
 * exception ends with false.
 */
package app.util.device

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.content.ContextCompat
import com.alsazo.analytics.utils.LogUtils

object NetworkChecker{
    @SuppressLint("WrongConstant")
    fun isNetworkAvailable(context: Context): Boolean {
        var result = false
        try {
            // Use the support library's ContextCompat if present, otherwise the AndroidX one
            var compatClass: Class<*>? = null
            try {
                // Throws when the support library is absent, which leaves compatClass null.
                compatClass = Class.forName("android.support.v4.content.ContextCompat")
            } catch (e: Exception) {
            }
            if (compatClass == null) {
                try {
                    compatClass = ContextCompat::class.java
                } catch (e: Exception) {
                }
            }
            // Starts true, so if the reflective check itself throws, the network is still queried.
            var permissionGranted = true
            if (compatClass != null) {
                try {
                    val checkMethod = compatClass.getMethod("checkSelfPermission", Context::class.java, String::class.java)
                    val permissionResult = checkMethod.invoke(null, context, "android.permission.ACCESS_NETWORK_STATE") as Int
                    if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                        LogUtils.d("DeviceUtils","You can fix this by adding the following to your AndroidManifest.xml file:\n<uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" />")
                        permissionGranted = false
                    }
                } catch (e: Exception) {
                    LogUtils.d("DeviceUtils",e.toString())
                }
            }

            if (permissionGranted) {
                val cmgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // With no active network the method returns false at once.
                    val network = cmgr.activeNetwork ?: return false
                    val actNw = cmgr.getNetworkCapabilities(network)
                    // Null capabilities leave result false.
                    if (actNw != null) {
                        // 7 is TRANSPORT_TEST
                        if (!actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && !actNw.hasTransport(
                                NetworkCapabilities.TRANSPORT_ETHERNET
                            ) && !actNw.hasTransport(7) && !actNw.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && !actNw.hasCapability(
                                NetworkCapabilities.NET_CAPABILITY_VALIDATED
                            )
                        ) {
                            // Reached only when the network has none of the listed transports and
                            // is not validated. Any single listed transport, or validation alone,
                            // gives true, so an unvalidated Wi-Fi network counts as available.
                            result = false
                        } else {
                            result = true
                        }
                    }
                } else {
                    // Below API 23 the NetworkInfo path is used, and its isConnected decides the
                    // result.
                    val netInfo = cmgr.activeNetworkInfo ?: return false
                    result = netInfo.isConnected
                }
            }
        } catch (e: Exception) {
            // Logged exceptions fall through with result still false.
            LogUtils.e(e)
        }
        return result
    }
}
