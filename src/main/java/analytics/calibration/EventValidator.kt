package analytics.calibration

import org.json.JSONArray
import org.json.JSONObject

/**
 * Event names and property names: a letter, "#" or "$" first, then letters, digits or "_", at
 * most 64 characters. Property values: text, numbers, booleans, objects or arrays.
 */
object EventValidator {
    private val NAME = Regex("^[#\$a-zA-Z][a-zA-Z0-9_]{0,63}$")

    fun isValidEventName(name: String?): Boolean = name != null && NAME.matches(name)

    /** No properties is valid. */
    fun isValidProperties(properties: JSONObject?): Boolean {
        if (properties == null) return true
        for (key in properties.keys()) {
            if (!isValidEventName(key)) return false
            val value = properties.opt(key)
            if (!(value is String || value is Number || value is Boolean || value is JSONObject ||
                        value is JSONArray || value == JSONObject.NULL)
            ) return false
        }
        return true
    }
}
