package task.dispatch

import android.os.Handler
import app.tasks.TaskRunnable
import com.kochava.core.task.internal.TaskQueue
import task.model.TaskBody
import task.runtime.Task
import task.runtime.TaskCallback
import task.runtime.TaskImpl
import task.runtime.TaskRuntime
import java.util.Collections

class TaskManager : TaskDispatcher, TaskRuntime {

    private val uncaughtHandlers = Collections.synchronizedList(ArrayList<UncaughtHandler>())

    private val handlers = HandlerHolder()
    private val lock = Any()
    private val queues = HashMap<TaskQueue, MutableList<Task>>()


    init {
        // Add all queues.
        synchronized(lock) {
            // Every queue value gets a list here, so lookups for a known queue never return null.
            for (queue in TaskQueue.values()) {
                queues[queue] = ArrayList()
            }
        }
    }


    override fun postToPrimary(runnable: Runnable) {
        handlers.primary.post(wrapRunnable(runnable))
    }

    override fun postToSecondary(runnable: Runnable) {
        handlers.secondary.post(wrapRunnable(runnable))
    }

    override fun executeOnPool(runnable: Runnable) {
        handlers.executor().execute(wrapRunnable(runnable))
    }

    override fun createTask(
        queue: TaskQueue,
        body: TaskBody<*>,
        callback: TaskCallback?
    ): Task {
        return TaskImpl(
            primaryHandler = handlers.primary,
            secondaryHandler = handlers.secondary,
            executor = handlers.executor(),
            runtime = this,
            queue = queue,
            taskBody = body,
            taskCallback = callback
        )
    }

    override fun createSimpleTask(queue: TaskQueue, body: TaskBody<*>): Task {
        return createTask(queue, body, null)
    }

    override fun getPrimaryThreadHandler(): Handler {
        return handlers.primary
    }

    override fun reset() {

        // Clear all uncaught handlers.
        uncaughtHandlers.clear()

        // Cancel all ready and pending tasks.
        val activeTasks = ArrayList<Task>()
        synchronized(lock) {
            for ((_, tasks) in queues) {
                activeTasks.addAll(tasks)
                tasks.clear()
            }
        }

        // Tasks are cancelled outside the lock, after every queue has been emptied.
        for (task in activeTasks) {
            task.cancel()
        }

        // Clear any pending runnables.
        handlers.primary.removeCallbacksAndMessages(null)
    }

    override fun addUncaughtHandler(handler: UncaughtHandler) {
        // Removing first keeps each handler listed once and moves a re-added one to the end.
        uncaughtHandlers.remove(handler)
        uncaughtHandlers.add(handler)
    }


    // Runs any queued task that is ready to run.
    fun runReadyTasks() {
        val tasksToRun = ArrayList<Task>()

        synchronized(lock) {
            for ((queue, tasks) in queues) {
                for (task in tasks) {
                    if (task.canRun()) {
                        tasksToRun.add(task)
                    }

                    // An ordered queue only ever checks its first task. If that task cannot run,
                    // every task behind it waits, even ones that could run.
                    if (queue.ordered) {
                        break
                    }
                }
            }
        }

        // Tasks run after the lock is released, so task code never runs while holding it.
        for (task in tasksToRun) {
            task.run()
        }
    }

    /**
     * Removes a task from the queue. This operation is ThreadSafe.
     *
     * @param task The task.
     */
    fun removeTask(task: Task) {
        synchronized(lock) {
            // Any Task that is not a TaskImpl throws ClassCastException here.
            val tasks = queues[(task as TaskImpl).queue]
            tasks?.remove(task)
        }

        // Removing the head of an ordered queue can let the next task run.
        runReadyTasks()
    }

    /**
     * Adds a task to the queue. This operation is ThreadSafe.
     *
     * @param task The task.
     */
    fun addTask(task: Task) {
        synchronized(lock) {
            val tasks = queues[(task as TaskImpl).queue]
            tasks?.add(task)
        }

        runReadyTasks()
    }

    fun dispatchUncaughtException(thread: Thread, throwable: Throwable) {
        // Create a copy.
        val handlersCopy = uncaughtHandlers.toMutableList()

        // Don't dispatch if we don't have any handlers.
        if (handlersCopy.isEmpty()) {
            return
        }

        // Run without crashing regardless of developer code.
        try {
            // If one handler throws, the remaining handlers are skipped and the throwable is
            // swallowed.
            for (handler in handlersCopy) {
                handler.onUncaughtException(thread, throwable)
            }
        } catch (ignore: Throwable) {}
    }

    fun wrapRunnable(runnable: Runnable): Runnable {
       return TaskRunnable(this,runnable)
    }
}
