package lifecycle

import android.app.Activity

/** Told when an activity is resumed. */
interface ActivityResumeListener {
    fun onActivityResumed(activity: Activity)
}
