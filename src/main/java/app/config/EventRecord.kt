package app.config

/** One row of the `events` table: appId is `event_syn`, eventData is `data`, timestamp is `created_at`. */
data class EventRecord(
    val appId: String?,
    val eventData: String,
    val timestamp: Long,
)
