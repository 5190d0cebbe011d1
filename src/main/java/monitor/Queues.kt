package monitor

/** The core queue: init, tracking, timers and STID work. */
object CoreRuntime {
    private val queue = EventQueue("CoreRuntime")

    @JvmStatic
    fun get(): EventQueue = queue

    @JvmStatic
    fun getInstance(): EventQueue = queue

    @JvmStatic
    fun getEventQueue(): EventQueue = queue
}

typealias Core = CoreRuntime

/** The database queue: the reads and writes of the event store, in order. */
object TaskQueue {
    private val queue = EventQueue("TaskQueue")

    @JvmStatic
    fun get(): EventQueue = queue
}

typealias TaskScheduler = TaskQueue
typealias QueueHolder = TaskQueue
typealias MonitorRegistry = TaskQueue

/** The data report queue the monitor checks. */
object DataRuntime {
    private val queue = EventQueue("DataRuntime")

    @JvmStatic
    fun getInstance(): EventQueue = queue
}

/** The log report queue: quality log entries are written on it. */
object LogRuntime {
    private val queue = EventQueue("LogRuntime")

    @JvmStatic
    fun getInstance(): EventQueue = queue
}

typealias TaskMonitor = MonitorQueue
