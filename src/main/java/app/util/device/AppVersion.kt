/*
 * Reads this app's own version code and name from PackageManager, logging any failure and
 * returning -1 or an empty string instead of throwing.
 */
package app.util.device

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.alsazo.analytics.utils.LogUtils

object AppVersion {
    
    fun getVersionCode(context: Context): Int {
        return try {
            val packageManager: PackageManager = context.packageManager
            val packageInfo: PackageInfo = packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionCode
        } catch (e: Exception) {
            LogUtils.e(e)
            -1
        }
    }

    fun getVersionName(context: Context): String {
        return try {
            val packageManager: PackageManager = context.packageManager
            val packageInfo: PackageInfo = packageManager.getPackageInfo(context.packageName, 0)
            // A null versionName also becomes an empty string, so callers cannot tell it apart
            // from a failed lookup.
            packageInfo.versionName ?: ""
        } catch (e: Exception) {
            LogUtils.e(e)
            ""
        }
    }
}
