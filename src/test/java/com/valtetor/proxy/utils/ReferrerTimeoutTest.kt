package com.valtetor.proxy.utils

import android.os.Looper
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** With a Play Store slower than 5 s, App's timeout releases the waiting listeners unattributed. */
@RunWith(RobolectricTestRunner::class)
class ReferrerTimeoutTest {
    companion object {
        // App.onCreate, which runs before each test, binds to a Play Store that answers after 6 s.
        @BeforeClass @JvmStatic
        fun slowPlayStore() {
            System.setProperty("standin.referrer", "utm_source=google&gclid=standin-click")
            // Any value above 5000 ms puts the answer after the timeout.
            System.setProperty("standin.referrer.delay", "6000")
        }

        @AfterClass @JvmStatic
        fun noPlayStore() {
            System.clearProperty("standin.referrer")
            System.clearProperty("standin.referrer.delay")
        }
    }

    @Test
    fun slowPlayStore_timeoutReleasesListenersUnattributed_thenItsReferrerIsAttributed() {
        freshReferrerTracker()
        val heard = ArrayList<String>()
        ReferrerTracker.setOnChangeListener(object : ReferrerTracker.ReferrerListener {
            override fun onReferrer(ref: String) { heard.add(ref) }
        })
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(4900))
        assertEquals(emptyList<String>(), heard)
        // 4900 + 200 = 5100 ms is past the 5 s timeout, so the listener hears "unattr".
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(listOf("unattr"), heard)
        // At 6100 ms the delayed answer has come: refer becomes "attr", but the released listener
        // is not called again.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("attr", ReferrerTracker.refer)
        assertEquals(listOf("unattr"), heard)
    }
}
