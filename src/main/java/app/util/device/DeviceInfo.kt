/*
 * Looks through the process list from ActivityManager for an entry with this pid whose process
 * name equals the package name.
 */
package app.util.device

import android.app.ActivityManager
import android.content.Context
import android.os.Process

/** isMainProcess: true only in the app's main process. */
object DeviceInfo {
    fun isMainProcess(context: Context?): Boolean {
        if (context == null) return false
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val pid = Process.myPid()
        // A null process list gives false, as do a null context and a missing service.
        return manager.runningAppProcesses?.any { it.pid == pid && it.processName == context.packageName } ?: false
    }
}
