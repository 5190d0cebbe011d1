/*
 * Holds what is known about one ad as mutable fields with empty or zero defaults: ids and names as
 * strings, type, platform and mediation codes starting at their IDLE values, and show, click and
 * left-app times.
 */
package model

import com.alsazo.ad.AdMediation
import com.alsazo.ad.AdPlatform
import com.alsazo.ad.AdType

/** What AdEventTracker keeps about one ad, keyed by its seq. */
class AdRecord {
    var id: String = ""
    var type: Int = AdType.IDLE.value
    var platform: Int = AdPlatform.IDLE.value
    var entrance: String = ""
    var location: String = ""
    var seq: String = ""
    var customParams: MutableMap<String, Any>? = null
    var showTime: Long = 0L
    var clickTime: Long = 0L
    var leftAppTime: Long = 0L
    var leftApp: Boolean = false
    var value: String = ""
    var precision: String = ""
    var countryCode: String = ""
    var currency: String = ""
    var mediationId: String = ""
    var mediationCode: Int = AdMediation.IDLE.value
}
