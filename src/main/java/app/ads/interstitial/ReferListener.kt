/*
 * Reloads the ad configuration each time the referrer tracker reports a referrer.
 */
package app.ads.interstitial

import com.valtetor.proxy.utils.AdConfigUtil
import com.valtetor.proxy.utils.ReferrerTracker

class ReferListener: ReferrerTracker.ReferrerListener {
    override fun onReferrer(refer: String) {
        AdConfigUtil.instance.loadConfig()
    }

}
