package app.tracking

/**
 * A running event timer, in SystemClock.elapsedRealtime() milliseconds: the time counted up to
 * the last pause, the time it last started counting, and the end time once the event is sent.
 */
class TimedEvent(var startTime: Long) {
    var duration: Long = 0L
    var paused: Boolean = false
    var endTime: Long = 0L
}
