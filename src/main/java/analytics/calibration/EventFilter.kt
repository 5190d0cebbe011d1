package analytics.calibration

/** Timers run only for names an event may carry. */
object EventFilter {
    fun isAllowed(eventName: String?): Boolean = EventValidator.isValidEventName(eventName)
}
