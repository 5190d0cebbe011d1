package app.analytics.core

import analytics.calibration.TimeCalibration
import analytics.data.CleanupBatchLambda
import analytics.data.EventDataAdapter
import analytics.data.IsUploadEnabledLambda
import app.http.HttpRequest
import app.taskqueue.asyncSequential
import config.SdkConfig
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import monitor.DataRuntime
import monitor.TaskQueue
import org.json.JSONArray
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Sends the stored events to SdkConfig.serverUrl in batches on the data queue, and removes each
 * batch from the database once the server has taken it.
 */
class EventUploadManager(val adapter: EventDataAdapter) {

    /** Failed sends since this manager was made. */
    @Volatile
    var retryCount = 0

    private val queued = AtomicBoolean(false)

    /**
     * Queues one upload pass on the data queue; passes run one after another. While a pass waits
     * to start, more flushes add nothing: it will read what they stored.
     */
    fun flush() {
        if (queued.compareAndSet(false, true)) {
            DataRuntime.getInstance().offer(Runnable {
                queued.set(false)
                runBlocking { uploadData() }
            })
        }
    }

    /** Forgets a waiting pass, so the next flush queues one. */
    fun resetUpload() {
        queued.set(false)
    }

    /** One pass: read, send and remove batches until none is left or a send fails. */
    suspend fun uploadData() {
        if (!TaskQueue.get().asyncSequential(IsUploadEnabledLambda(adapter)).await()) return
        while (true) {
            val info = Ref.ObjectRef<String>().apply { element = "" }
            val sent = Ref.BooleanRef()
            val batch = try {
                coroutineScope { UploadWithTimeout(this@EventUploadManager)(this) }
            } catch (e: TimeoutCancellationException) {
                null
            }
            UploadResultHandler(info, sent, this).onInfoReceived(batch ?: "")
            if (!sent.element) return
            TaskQueue.get().asyncSequential(CleanupBatchLambda(adapter, eventSyns(info.element))).await()
        }
    }

    /** Posts one batch (a JSON array); the answer's Date header calibrates the SDK's time. */
    fun sendMessage(info: String, adapter: EventDataAdapter): Boolean {
        val response = HttpRequest().postWithRetry(SdkConfig.getInstance().serverUrl, null, info, null, 1)
            ?: throw IOException("upload to ${SdkConfig.getInstance().serverUrl} failed")
        TimeCalibration.instance.update(response.date)
        return true
    }

    /** The #event_syn of each event in a batch: the keys its rows are stored under. */
    private fun eventSyns(info: String): List<String> {
        val events = JSONArray(info)
        return (0 until events.length()).mapNotNull { events.optJSONObject(it)?.optJSONObject("body")?.optString("#event_syn") }
    }
}
