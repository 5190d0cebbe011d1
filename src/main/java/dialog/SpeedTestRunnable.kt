/*
 * Runs in one of two modes. Mode ZERO runs on a worker thread and times one HTTPS request to
 * Google's generate_204 endpoint. Any other mode is posted to the main thread and shows the
 * failure texts. A success posts an AnalyticsTask with the elapsed milliseconds to the main
 * thread. A bad status, a non-empty 200 or any exception posts the failure mode instead.
 */
package dialog

import analytics.tasks.AnalyticsTask
import android.os.Build
import android.os.SystemClock
import com.valtetor.proxy.utils.MainThreadUtil
import com.xaitech.orange.R
import java.net.HttpURLConnection
import java.net.URL

class SpeedTestRunnable(val dialog: SpeedTestDialog, val mode: Int) : Runnable {

    override fun run() {
        when(mode) {
            ZERO -> {
                var urlConnection: HttpURLConnection? = null
                try {
                    urlConnection = URL("https", "www.google.com", "/generate_204").openConnection() as HttpURLConnection
                    urlConnection.setRequestProperty("Connection", "close")
                    urlConnection.connectTimeout = 5000
                    urlConnection.readTimeout = 5000
                    urlConnection.instanceFollowRedirects = false
                    urlConnection.useCaches = false

                    // The timing covers connecting, sending and reading the status line, because
                    // reading responseCode performs the request. Both timeouts are 5000 ms, so a
                    // hang ends in an exception.
                    val start = SystemClock.elapsedRealtime()
                    val resp = urlConnection.responseCode
                    val end = SystemClock.elapsedRealtime()
                    val len = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) urlConnection.contentLengthLong
                    else urlConnection.contentLength.toLong()
                    // Only 204, or 200 with a length of exactly 0, counts as success. For example,
                    // 200 with an unknown length of -1 fails, and so does a 302.
                    if (resp != 204 && (resp != 200 || len != 0L)) {
                        MainThreadUtil.runOnMainThread(SpeedTestRunnable(dialog, 1))
                    }
                    else {
                        val speed = end - start
                        MainThreadUtil.runOnMainThread(AnalyticsTask(dialog, speed, 4))
                        return
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    MainThreadUtil.runOnMainThread(SpeedTestRunnable(dialog, 1))
                } finally {
                    // This runs on every path, including the early return after a success.
                    urlConnection?.disconnect()
                }
            }

            else -> {
                // The dialog may have been dismissed while the request ran, so the views are only
                // touched while it is showing. Otherwise testing stays true.
                if (dialog.isShowing) {
                    dialog.testing = false
                    dialog.tvTitle.setText(R.string.test_result)
                    dialog.tvTips.setText(R.string.test_fail)
                    dialog.tvEnter.setText(R.string.retry)
                }
            }
        }
    }
}
