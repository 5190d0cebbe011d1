package dialog

import android.app.Activity
import android.os.Looper
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** The speed test asks www.google.com/generate_204 (this machine, by the run's host mapping). */
@RunWith(RobolectricTestRunner::class)
class SpeedTestDialogTest {

    private fun generate204(): HttpsServer {
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("host.dir"), "tls/server.p12").inputStream().use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, pass) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress("localhost", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
    }

    private fun waitWhileTesting(dialog: SpeedTestDialog) {
        val end = System.currentTimeMillis() + 15000
        while (dialog.testing && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun speedTest_showsLatency_thenRetryWhenTheEndpointIsDown() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val server = generate204()
        val dialog = SpeedTestDialog(activity)
        dialog.show()
        waitWhileTesting(dialog)
        assertTrue(dialog.tvTips.text.toString(), dialog.tvTips.text.matches(Regex("Latency \\d+ ms")))
        server.stop(0)
        dialog.tvEnter.performClick()
        waitWhileTesting(dialog)
        assertEquals("The test failed", dialog.tvTips.text.toString())
        assertEquals("Retry", dialog.tvEnter.text.toString())
    }
}
