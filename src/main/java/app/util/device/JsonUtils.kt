package app.util.device

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object JsonUtils {
    /** Copies every key of source into target, over same-named keys; dates become text in timeZone. */
    fun merge(source: JSONObject?, target: JSONObject, timeZone: TimeZone?) {
        if (source == null) return
        for (key in source.keys()) {
            val value = source.opt(key)
            if (value is Date) {
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                format.timeZone = timeZone ?: TimeZone.getDefault()
                target.put(key, format.format(value))
            } else {
                target.put(key, value)
            }
        }
    }
}
