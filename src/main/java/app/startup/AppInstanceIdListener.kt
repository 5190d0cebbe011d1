package app.startup

import analytics.AnalyticsImp
import com.google.android.gms.tasks.OnSuccessListener
import com.valtetor.proxy.utils.AppLogger

/**
 * Hands the Firebase app instance id to the SDK, which records it as #latest_firebase_iid.
 */
class AppInstanceIdListener : OnSuccessListener<String> {
    override fun onSuccess(appInstanceId: String) {
        AppLogger.logDebug("appInstanceId: $appInstanceId")
        AnalyticsImp.getInstance().setCustomerId(appInstanceId)
    }
}
