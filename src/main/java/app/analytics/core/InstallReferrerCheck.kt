/*
 * Starts an install-referrer lookup without blocking the calling coroutine: invoke wraps
 * checkReferrer in an EventTask and hands it to the runtime executor, so it returns once the task
 * is queued. checkReferrer connects an InstallReferrerClient with a listener that is given the
 * manager and the client.
 */
package app.analytics.core

import android.content.Context
import app.tracking.InstallReferrerStateListener
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.ReferrerDetails
import com.alsazo.analytics.utils.LogUtils
import kotlinx.coroutines.CoroutineScope
import monitor.CoreRuntime
import monitor.EventTask

internal class InstallReferrerCheck(
    private val manager: PresetEventManager,
    private val context: Context
) : suspend (CoroutineScope, Boolean) -> Unit {
    private var skipCheck = false
    companion object{
        fun checkReferrer(skipCheck: Boolean, manager: PresetEventManager, context: Context) {
            // When skipCheck is true nothing is reported at all, not even a failure.
            if (skipCheck) return
            try {
                InstallReferrerClient.newBuilder(context).build()?.let { it.startConnection(InstallReferrerStateListener(manager,it)) }
            } catch (e: Exception) {
                LogUtils.e(e)
                // If building or connecting throws, the install is still reported, with empty
                // referrer details and the exception message as the failure reason.
                manager.reportInstall(ReferrerDetails(null), "Exception: ${e.message}")
            }
        }
    }
    override suspend fun invoke(scope: CoroutineScope, skipCheck: Boolean) {
        this@InstallReferrerCheck.skipCheck = skipCheck
        CoreRuntime.get().let { runtime ->
            EventTask(
                runtime,
               Runnable { checkReferrer(skipCheck,manager,context) }
            ).let(runtime.executor::execute)
        }
    }
}
