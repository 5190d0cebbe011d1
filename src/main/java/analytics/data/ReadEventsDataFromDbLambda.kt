package analytics.data

import com.alsazo.quality.QualityLog
import kotlinx.coroutines.CoroutineScope

internal class ReadEventsDataFromDbLambda(
  private val adapter: EventDataAdapter,
  private val limit: Int,
) : suspend (CoroutineScope) -> String? {
  override suspend operator fun invoke(scope: CoroutineScope): String? {
    // Null only without storage; an empty or failed query still yields bracketed text.
    val storage = adapter.storage ?: return null
    // Stored events are joined into one JSON array text
    val dbObject = StringBuilder("[")
    var storedRows: Array<String>? = null
    try {
      storage.database?.eventDao()?.let { dao ->
        storedRows = dao.queryEventData(limit)
      }
      storedRows?.let { rows ->
        // A row failing its hash check gives "" and is left out, so the array stays valid JSON.
        val events = rows.map { storage.extractEventData(it) }.filter { it.isNotEmpty() }
        val last = events.size - 1
        events.forEachIndexed { index, event ->
          dbObject.append(event)
          // Commas go only between entries, e.g. three events give "[a,b,c]".
          dbObject.append(if (index != last) "," else "")
        }
      }
    } catch (e: Exception) {
      QualityLog.instance.e(message = "queryData:${e.message}", code = 2010)
    } finally {
      // The closing bracket is appended even after an exception.
      dbObject.append("]")
    }
    return dbObject.toString()
  }
}
