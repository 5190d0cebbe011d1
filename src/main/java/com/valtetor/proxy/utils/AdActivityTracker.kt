/*
 * Closes the ad screen once an ad has been clicked and the user comes back to it. Creation records
 * the AdActivity, and a pause plus setAdClick(true) arm the check. A later resume then finishes
 * the activity, and destruction clears all three fields. It only receives callbacks after it is
 * registered as the application's lifecycle callbacks.
 */
package com.valtetor.proxy.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.android.gms.ads.AdActivity

object AdActivityTracker : Application.ActivityLifecycleCallbacks {
    private var lastActivity: AdActivity? = null
    private var paused: Boolean = false
    private var clicked: Boolean = false
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        if (activity is AdActivity) {
            lastActivity = activity
        }
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {
        // Both flags must be set. The activity finished is the last AdActivity created, which may
        // not be the instance that is resuming.
        if (activity is AdActivity && paused && clicked) {
            //广告已被点击且AdActivity曾进入暂停，回到AdActivity时直接关掉它
            lastActivity?.finish()
            lastActivity = null
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity is AdActivity) {
            paused = true
        }
    }

    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        if (activity is AdActivity) {
            lastActivity = null
            paused = false
            clicked = false
        }
    }

    //广告点击时通知tracker
    fun setAdClick(clicked: Boolean) {
        this.clicked = clicked
    }
}
