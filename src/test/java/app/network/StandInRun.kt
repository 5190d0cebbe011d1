package app.network

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer
import java.net.BindException

/** The stand-in server for a test class (port 443, stubs/server), and waiting on the main looper. */
object StandInRun {
    fun start(): StandInServer {
        val end = System.currentTimeMillis() + 90_000
        while (true) {
            try {
                return StandInServer.start()
            } catch (e: BindException) {
                // another run holds the port for now
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(200)
            }
        }
    }

    /** Lets the main looper run (and the app's threads post to it) until [done] holds. */
    fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
