package calibration

import analytics.calibration.EventValidator
import org.json.JSONObject

/** Custom ad report parameters follow the event property rules. */
object ParamValidator {
    fun isValid(params: JSONObject?): Boolean = EventValidator.isValidProperties(params)
}
