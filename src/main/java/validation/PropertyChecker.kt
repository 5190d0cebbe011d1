package validation

import analytics.calibration.EventValidator
import org.json.JSONObject

/** User property operations need properties following the event property rules. */
object PropertyChecker {
    fun isValid(data: JSONObject?): Boolean = data != null && EventValidator.isValidProperties(data)
}
