/*
 * Inserts one JSON event into the adapter's storage between begin and end performance marks,
 * returning the storage's insert result, or -4 when storage is absent or the insert throws.
 */
package analytics.data

import com.alsazo.quality.PerfLogger
import com.alsazo.quality.QualityAction
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AddJsonLambda(
  private val adapter: EventDataAdapter,
  private val json: JSONObject,
  private val eventSyn: String,
) : suspend (CoroutineScope) -> Int {
  override suspend operator fun invoke(scope: CoroutineScope): Int {
    PerfLogger.begin(QualityAction.WRITEEVENTTODBBEGIN, System.currentTimeMillis(), null)
    val result = try {
      // A thrown insert also yields -4, so the end mark below is still logged.
      adapter.storage?.insertEvent(json, eventSyn) ?: -4
    } catch (e: Throwable) {
      -4
    }
    PerfLogger.end(QualityAction.WRITEEVENTTODBEND, System.currentTimeMillis(), null)
    return result
  }
}
