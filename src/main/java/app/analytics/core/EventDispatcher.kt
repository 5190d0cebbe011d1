package app.analytics.core

import analytics.data.AddJsonLambda
import analytics.data.EventDataAdapter
import app.callback.TrackCallback
import app.taskqueue.asyncSequentialWrapped
import monitor.CoreRuntime
import monitor.TaskQueue
import org.json.JSONObject

/**
 * Stores each event on the database queue, tells the callback the result on the core queue, and
 * starts uploads.
 */
class EventDispatcher(private val adapter: EventDataAdapter, private val uploader: EventUploadManager) {

    @Suppress("UNUSED_PARAMETER")
    fun enqueue(eventName: String?, data: JSONObject, eventSyn: String, callback: TrackCallback?) {
        TaskQueue.get().asyncSequentialWrapped(AddJsonLambda(adapter, data, eventSyn)).onSameQueueThen { code ->
            if (callback != null) {
                CoreRuntime.get().offer(Runnable { callback(code, if (code == 0) "success" else "insert data failed") })
            }
        }
    }

    fun flush() {
        uploader.flush()
    }
}
