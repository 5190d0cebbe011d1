/*
 * Emits the "#session_start" event on the runtime executor instead of in the calling coroutine.
 * invoke records hadPreviousSession and queues an EventTask that calls reportSessionStart with it
 * and the constructor values. The event counts as a first session only when there was no previous
 * one. Only in that case, and only once tracking returns code 0, a write is queued that records
 * the first session start as stored.
 */
package app.analytics.core

import analytics.data.EventDataAdapter
import analytics.data.SetIsFirstSessionStartInsertedLambda
import app.taskqueue.asyncSequential
import kotlinx.coroutines.CoroutineScope
import monitor.CoreRuntime
import monitor.EventTask
import monitor.TaskQueue
import org.json.JSONObject

internal class SessionStartReporter(
    private val sessionStartTime: Long,
    private val resumedFromBackground: Boolean,
    private val startReason: String?
) : suspend (CoroutineScope, Boolean) -> Unit {
    private var hadPreviousSession: Boolean = false

    companion object {
        fun reportSessionStart(
            hadPreviousSession: Boolean,
            sessionStartTime: Long,
            resumedFromBackground: Boolean,
            startReason: String?
        ) {
            val isFirstTime = !hadPreviousSession
            val tracker = EventTracker.instance.get()

            val properties = JSONObject().apply {
                put("#is_first_time", isFirstTime)
                put("#resume_from_background", resumedFromBackground)
                // An empty string or "{}" is skipped here. A null reason passes this check, but
                // JSONObject.put with a null value stores no key.
                if (startReason != "" && startReason != "{}") put("#start_reason", startReason)
            }

            tracker.track("#session_start", sessionStartTime, properties) { code, _ ->
                if (code == 0 && isFirstTime) {
                    EventDataAdapter.getInstanceOrNull()?.let { adapter ->
                        TaskQueue.get().asyncSequential(SetIsFirstSessionStartInsertedLambda(adapter, true))
                    }
                }
            }
        }
    }

    override suspend fun invoke(scope: CoroutineScope, hadPreviousSession: Boolean) {
        this@SessionStartReporter.hadPreviousSession = hadPreviousSession

        val runtime = CoreRuntime.get()
        // invoke returns as soon as the task is queued, not when the event has been tracked.
        runtime.executor.execute(
            EventTask(
                runtime,
                Runnable {
                    reportSessionStart(
                        hadPreviousSession,
                        sessionStartTime,
                        resumedFromBackground,
                        startReason
                    )
                }
            )
        )
    }
}
