/*
 * Converts a count between Kotlin duration units via TimeUnit, which truncates, so 1500
 * milliseconds becomes 1 second.
 */
package app.time

import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

class DurationConverter {
    companion object {
        @JvmStatic
        fun convertDuration(duration: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit): Long {
            return targetUnit.toTimeUnit().convert(duration, sourceUnit.toTimeUnit())
        }
    }
}
