/*
 * Holds shared module state: an enabled flag, a late-set context, identifiers, page and source
 * tags, and optional JSON configuration.
 */
package app.base

import android.content.Context
import org.json.JSONObject

abstract class BaseModule {
    var enabled: Boolean = false
    lateinit var mContext: Context
    var appId: String? = null
    var pageName: String = ""
    var sourceTag: String = ""
    var config: JSONObject? = null
}
