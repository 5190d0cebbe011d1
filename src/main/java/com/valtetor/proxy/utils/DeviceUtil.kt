/*
 * Static helpers that read device facts from the application context: locale, Android ID, SIM and
 * network operator codes, app version and installed packages. They also send feedback email and
 * exit the process. Every getter queries the system on each call instead of caching. MCC and MNC
 * are cut from operator strings, and an empty string is returned whenever the source is too short.
 */
package com.valtetor.proxy.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.valtetor.proxy.App
import com.xaitech.orange.R
import java.util.Locale
import kotlin.system.exitProcess

class DeviceUtil {
    companion object {
        /**
         * Captured on the first access of the companion, so App.getApp() must already return the
         * application by then.
         */
        private val app = App.getApp()

        fun exitApp() {
            // Finishes every activity on the shared stack, newest first, before any process is
            // killed.
            while (!ActivityStack.activityStack.isEmpty()) {
                ActivityStack.activityStack.pop().finish()
            }
            val manager =
                App.getApp().getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
            val myPid = Process.myPid()
            val infoList = manager.runningAppProcesses
            // Other listed processes are killed before this one, because killing our own pid would
            // end the loop.
            for (info in infoList) {
                if (info.pid != myPid) {
                    Process.killProcess(info.pid)
                }
            }
            Process.killProcess(myPid)
            exitProcess(0)
        }

        fun getLocale(): Locale {
            // Android N added a locale list, whose first entry is the primary locale; older
            // versions expose a single configuration locale.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                app.resources.configuration.locales.get(0)
            } else {
                app.resources.configuration.locale
            }
        }

        fun getAndroidID(): String {
            var androidId = ""
            // Any exception while reading the setting is printed, and the method then returns an
            // empty string.
            try {
                androidId =
                    Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return androidId
        }

        /**
         * simOperator is MCC followed by a two- or three-digit MNC: "310260" gives "260", "46000"
         * gives "00". It returns "" when the string is shorter than 5.
         */
        fun getMnc(): String {
            val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val operator = tm.simOperator ?: ""
            if (operator.isNotEmpty() && operator.length >= 5) {
                return operator.substring(3)
            } else {
                return ""
            }
        }

        /**
         * Returns the MCC followed by the MNC of the registered network; getNetMcc cuts the first
         * three digits from it.
         */
        fun getNetworkOperator(): String {
            val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return tm.networkOperator
        }

        fun getPackageName(): String {
            return app.packageName
        }

        fun getSimMcc(): String {
            val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val operator = tm.simOperator ?: ""
            // Takes the first three digits, so "310260" gives "310"; strings shorter than three
            // give an empty string.
            if (operator.isNotEmpty() && operator.length >= 3) {
                return operator.substring(0, 3)
            } else {
                return ""
            }
        }

        fun getVersionName(): String {
            // A null versionName in PackageInfo is returned as an empty string.
            return app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
        }

        fun sendFeedbackEmail(context: Context) {
            try {
                // ACTION_SENDTO with a mailto URI lets only email apps match. When none exists,
                // startActivity throws and the catch shows the failure toast.
                val emailIntent = Intent(Intent.ACTION_SENDTO)
                emailIntent.data = Uri.parse("mailto:feedback@app.example")
                emailIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    context.resources.getString(R.string.feedback_subject)
                )
                context.startActivity(emailIntent)
            } catch (e: Exception) {
                e.printStackTrace()
                val text = context.resources.getString(R.string.feedback_send_fail)
                ToastUtil.showToast(text)
            }
        }

        /**
         * The MCC of the network the device is registered on, "" when unknown.
         */
        fun getNetMcc(): String {
            val operator: String = getNetworkOperator()
            return if (!TextUtils.isEmpty(operator) && operator.length >= 3) {
                operator.substring(0, 3)
            } else {
                ""
            }
        }

        fun getOSCountry(): String {
            val locale = getLocale()
            val country = locale.country
            // The locale country is usually an upper-case ISO code such as "US"; RegionBlocker
            // lowercases it before comparing.
            return if (TextUtils.isEmpty(country)) "" else country
        }

        fun getOSLang(): String {
            val locale = getLocale()
            val language = locale.language
            return if (TextUtils.isEmpty(language)) "" else language
        }

        fun getUid(): String {
            // Falls back to a fixed constant when the Android ID is empty, so callers always get a
            // non-empty value.
            val androidId = getAndroidID()
            return if (TextUtils.isEmpty(androidId)) "0000000000000000" else androidId
        }

        /**
         * JvmName is needed because a property named uid would otherwise compile to a getUid()
         * getter, which clashes with the function above. Each of these properties recomputes its
         * value on every read.
         */
        @get:JvmName("uid") val uid: String get() = getUid()
        @get:JvmName("netMcc") val netMcc: String get() = getNetMcc()
        @get:JvmName("mnc") val mnc: String get() = getMnc()
        @get:JvmName("simMcc") val simMcc: String get() = getSimMcc()
        @get:JvmName("versionName") val versionName: String get() = getVersionName()
        @get:JvmName("packageName") val packageName: String get() = getPackageName()
        @get:JvmName("oSLang") val oSLang: String get() = getOSLang()
        @get:JvmName("oSCountry") val oSCountry: String get() = getOSCountry()

        fun hasBrowser(): Boolean {
            // True when at least one installed activity can open a web URL.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"))
            return app.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
        }

        fun hasGooglePlayServices(): Boolean = isInstalled("com.google.android.gms")

        fun hasGooglePlayStore(): Boolean = isInstalled("com.android.vending")

        private fun isInstalled(pkg: String): Boolean {
            return try {
                // getPackageInfo throws NameNotFoundException for a package that is absent; that
                // exception is the only outcome treated as not installed.
                app.packageManager.getPackageInfo(pkg, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }
}
