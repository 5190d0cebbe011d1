/*
 * Runs tasks and coroutines one at a time on a single daemon thread named after the queue. Tasks
 * go through offer into the executor's unbounded queue, and launches in this scope use the same
 * executor as their dispatcher, so both kinds share one order.
 */
package monitor

import com.alsazo.analytics.utils.LogUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext

/**
 * One named worker thread: tasks offered here, and coroutines launched in this scope, run one
 * after another on it.
 */
open class EventQueue(val name: String) : CoroutineScope {

    @Volatile
    lateinit var thread: Thread
        private set

    /**
     * prestartCoreThread runs the factory during construction, so thread is set before any caller
     * can read it.
     */
    val executor: ThreadPoolExecutor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue()) { r ->
        Thread(r, name).also { it.isDaemon = true; thread = it }
    }.apply { prestartCoreThread() }

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; the handler only logs.
     */
    override val coroutineContext: CoroutineContext =
        executor.asCoroutineDispatcher() + SupervisorJob() + CoroutineExceptionHandler { _, e -> LogUtils.e(e) }

    fun offer(task: Runnable): Boolean = try {
        executor.execute(task)
        true
    } catch (e: RejectedExecutionException) {
        false
    }

    fun execute(task: Runnable) {
        offer(task)
    }

    fun enqueue(task: Runnable) {
        offer(task)
    }

    fun offloadOnWorker(task: Runnable) {
        offer(task)
    }
}
