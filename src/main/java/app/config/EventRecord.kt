package app.config

/** One row of the `events` table: eventSyn is `event_syn`, eventData is `data`, timestamp is `created_at`. */
data class EventRecord(
    val eventSyn: String?,
    val eventData: String,
    val timestamp: Long,
)
