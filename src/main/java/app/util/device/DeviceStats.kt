package app.util.device

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs

/** Memory and storage in use, in GB with two decimals. */
object DeviceStats {
    fun getMemoryUsed(context: Context): Double = try {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        toGb(info.totalMem - info.availMem)
    } catch (e: Exception) {
        0.0
    }

    /** external: the shared storage instead of the app data partition. */
    fun getStorageUsed(context: Context, external: Boolean): Double = try {
        val dir = if (external) Environment.getExternalStorageDirectory() else Environment.getDataDirectory()
        val stat = StatFs(dir.path)
        toGb(stat.totalBytes - stat.availableBytes)
    } catch (e: Exception) {
        0.0
    }

    private fun toGb(bytes: Long): Double = Math.round(bytes / 1073741824.0 * 100) / 100.0
}
