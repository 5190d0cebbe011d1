package dao

import app.config.EventRecord

interface EventDao {
    /** Returns the new row id, or -1 when a row with the same event_syn is already stored. */
    fun insertEvent(record: EventRecord): Long

    fun queryEventCount(): Int

    fun deleteOldestEvents(count: Int)

    /** The `data` column of the oldest [limit] rows, oldest first. */
    fun queryEventData(limit: Int): Array<String>

    /** Deletes the rows with these event_syn values and returns how many went. */
    fun deleteByIds(ids: List<String>): Int

    fun deleteAll()
}
