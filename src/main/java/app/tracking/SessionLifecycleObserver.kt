/*
 * Counts started activities and calls PropertyManager.recordEvent with true when the count leaves
 * zero and with false when it returns to zero. The second argument is false only on the first
 * start after registration, and true after that. The recreating flag carries a configuration
 * change from the old activity's stop to the new activity's start, so a rotation neither ends nor
 * starts a session. register adds one observer per Application.
 */
package app.tracking

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import app.analytics.core.PropertyManager

/**
 * Sessions: the first started activity starts one, the last stopped activity (not one being
 * recreated) ends it.
 */
class SessionLifecycleObserver private constructor() : Application.ActivityLifecycleCallbacks {

    private var started = 0
    private var hadSession = false
    private var recreating = false

    override fun onActivityStarted(activity: Activity) {
        // started++ == 0 tests the count before it is raised. Example: rotating the only activity
        // gives a stop (1→0, recreating set) and then a start (0→1), and neither makes a
        // recordEvent call.
        if (started++ == 0 && !recreating) {
            PropertyManager.instance.recordEvent(true, hadSession, "")
            hadSession = true
        }
        // Cleared on every start, so only one start is skipped after a configuration change.
        recreating = false
    }

    override fun onActivityStopped(activity: Activity) {
        // Keeps the count from going below zero on a stop with no counted start.
        if (started == 0) return
        started--
        if (activity.isChangingConfigurations) {
            recreating = true
        } else if (started == 0) {
            PropertyManager.instance.recordEvent(false, true, "")
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        @Volatile
        private var registeredOn: Application? = null

        /** Registers once on the application of the context. */
        @Synchronized
        fun register(context: Context) {
            val app = context.applicationContext as? Application ?: return
            // Compares by identity, so repeat calls for the same Application add nothing.
            if (registeredOn !== app) {
                registeredOn = app
                app.registerActivityLifecycleCallbacks(SessionLifecycleObserver())
            }
        }
    }
}
