/*
 * In the main process only, the application sets Firebase Analytics user properties, calls
 * ST.initSDK and the STAnalytics setup, initializes Mobile Ads, starts install-referrer retrieval
 * with a timeout timer, records the first install time and registers AdActivityTracker. The
 * companion keeps the instance for static access through getApp, which throws if it is read before
 * onCreate assigns it.
 */
package com.valtetor.proxy

import android.app.ActivityManager
import android.app.Application

import com.android.installreferrer.api.InstallReferrerClient
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.valtetor.proxy.utils.AdActivityTracker
import com.valtetor.proxy.utils.DeviceUtil
import com.valtetor.proxy.utils.InstallReferrerHandler
import com.valtetor.proxy.utils.PrefsUtil
import com.valtetor.proxy.utils.ReferrerTimeoutTimer
import com.valtetor.proxy.utils.ReferrerTracker
import com.alsazo.ad.STAdReport
import com.alsazo.analytics.ST
import com.alsazo.analytics.STAnalytics
import com.alsazo.analytics.STAnalyticsUtils

import app.startup.AdInitListener
import app.startup.AppInstanceIdListener
import app.startup.DataTowerIdListener

class App : Application() {
    companion object {
        private lateinit var app: Application

        fun getApp(): Application = app
    }

    override fun onCreate() {
        super.onCreate()
        // This is assigned before the process check, so getApp works in every process, not only
        // the main one.
        app = this
        // only the main process initializes the SDKs
        val myPid = android.os.Process.myPid()
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses can be null, and ?: false then treats the process as non-main and
        // skips all initialization.
        val isMainProcess = activityManager.runningAppProcesses?.any {
            it.pid == myPid && it.processName == packageName
        } ?: false
        if (!isMainProcess) {
            return
        }
        FirebaseAnalytics.getInstance(this).apply {
            setUserId(DeviceUtil.uid)
            setUserProperty("u_mcc", DeviceUtil.netMcc)
            setUserProperty("u_mnc", DeviceUtil.mnc)
            setUserProperty("u_os_country", DeviceUtil.getOSCountry())
            setUserProperty("u_os_lang", DeviceUtil.getOSLang())
            appInstanceId.addOnSuccessListener(AppInstanceIdListener())
        }
        STAdReport.generateUUID()
        ST.initSDK(
            this, "YOUR_ST_APP_ID",
            "https://st.analytics.example", "gp", false, 2
        )
        STAnalytics.getDataTowerId(DataTowerIdListener(this))
        STAnalyticsUtils.apply {
            // The #initApp timer started here is ended on the last line of onCreate, so it covers
            // all the setup in between.
            trackTimerStart("#initApp")
            MobileAds.initialize(this@App, AdInitListener)
        }
        val referrerTimer = ReferrerTimeoutTimer()
        // The timer is stored in ReferrerTracker and started before the referrer connection is
        // opened, so it is already in place when the connection starts.
        ReferrerTracker.timeoutTimer = referrerTimer
        referrerTimer.start()
        val referrerClient = InstallReferrerClient.newBuilder(this).build()
        referrerClient.startConnection(InstallReferrerHandler(referrerClient))

        // A stored value of 0 or less, which includes a missing key, counts as unset, so
        // install_time is written once and later launches keep the first value.
        if (PrefsUtil.getPrefs().getLong("install_time", 0) <= 0) {
            PrefsUtil.putValue("install_time", System.currentTimeMillis())
        }
        registerActivityLifecycleCallbacks(AdActivityTracker)
        STAnalyticsUtils.trackTimerEnd("#initApp")
    }
}
