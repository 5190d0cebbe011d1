/*
 * Reads TimeCalibration.instance, then waits for the queued account id read and stores a non-empty
 * id under "#acid" unless that key is disabled.
 */
package analytics.calibration

import analytics.data.EventDataAdapter
import analytics.data.GetAccountIdLambda
import android.content.Context
import app.taskqueue.asyncSequentialWrapped
import monitor.TaskQueue

/**
 * Starts the time calibration and restores the stored account id into the user properties.
 */
object CalibrationManager {
    /**
     * The context parameter is not used by the body.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun calibrate(context: Context, adapter: EventDataAdapter, userProperties: MutableMap<String, Any>, disableList: List<String>) {
        TimeCalibration.instance
        // Suspends until the sequential queue has run the read, so adapter.accountId is read only
        // after it.
        TaskQueue.get().asyncSequentialWrapped(GetAccountIdLambda(adapter)).deferred.await()
        val accountId = adapter.accountId
        // An empty id, or "#acid" in disableList, leaves userProperties unchanged.
        if (accountId.isNotEmpty() && !disableList.contains("#acid")) {
            userProperties["#acid"] = accountId
        }
    }
}
