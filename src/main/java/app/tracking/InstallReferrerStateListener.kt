package app.tracking

import app.analytics.core.PresetEventManager
import app.tasks.TaskRunnable
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener as ReferrerListener
import com.android.installreferrer.api.ReferrerDetails
import monitor.CoreRuntime

/**
 * Reports the install once the referrer service answers: with its referrer, or with the reason
 * it gave none. A lost service connection is handled by TaskRunnable 18.
 */
class InstallReferrerStateListener(
    private val manager: PresetEventManager,
    private val client: InstallReferrerClient
) : ReferrerListener {

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        try {
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                manager.reportInstall(client.installReferrer, null)
            } else {
                manager.reportInstall(ReferrerDetails(null), "onInstallReferrerSetupFinished,responseCode: $responseCode")
            }
        } catch (e: Exception) {
            manager.reportInstall(ReferrerDetails(null), "Exception: ${e.message}")
        }
        try {
            client.endConnection()
        } catch (e: Exception) {
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
        CoreRuntime.get().offer(TaskRunnable(manager, client, 18))
    }
}
