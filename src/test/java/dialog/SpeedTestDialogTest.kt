package dialog

import android.app.Activity
import app.network.StandInRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The speed test asks www.google.com/generate_204: the stand-in server, by the run's host mapping. */
@RunWith(RobolectricTestRunner::class)
class SpeedTestDialogTest {

    @Test
    fun speedTest_showsLatency_thenRetryWhenTheEndpointIsDown() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val server = StandInRun.start()
        val dialog = SpeedTestDialog(activity)
        dialog.show()
        StandInRun.await("the test") { !dialog.testing }
        // The whole text must match, e.g. "Latency 42 ms".
        assertTrue(dialog.tvTips.text.toString(), dialog.tvTips.text.matches(Regex("Latency \\d+ ms")))
        // With the server stopped the endpoint is unreachable, so the retry fails.
        server.stop()
        dialog.tvEnter.performClick()
        StandInRun.await("the retry") { !dialog.testing }
        assertEquals("The test failed", dialog.tvTips.text.toString())
        assertEquals("Retry", dialog.tvEnter.text.toString())
    }
}
