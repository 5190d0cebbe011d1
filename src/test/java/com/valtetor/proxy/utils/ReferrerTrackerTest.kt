package com.valtetor.proxy.utils

import app.network.StandInRun
import com.valtetor.proxy.viewmodel.user.RefreshAction
import com.valtetor.proxy.viewmodel.user.UserViewModel
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.StandInServer

/** The tracker as a new process has it (earlier tests left theirs in this JVM). */
internal fun freshReferrerTracker() {
    ReferrerTracker::class.java.getDeclaredField("referReady").apply { isAccessible = true }.setBoolean(null, false)
    ReferrerTracker.listeners.clear()
    ReferrerTracker.refer = "unattr"
}

/** The Play Store's referrer, read at App.onCreate, is attributed and sent with the server list request. */
@RunWith(RobolectricTestRunner::class)
class ReferrerTrackerTest {
    companion object {
        // The Play Store stand-in is put in place at App.onCreate, which runs before each test.
        @BeforeClass @JvmStatic
        fun referrer() { System.setProperty("standin.referrer", "utm_source=google&gclid=standin-click") }

        @AfterClass @JvmStatic
        fun noReferrer() { System.clearProperty("standin.referrer") }
    }

    private lateinit var server: StandInServer

    @Before
    fun up() { server = StandInRun.start() }

    @After
    fun down() = server.stop()

    @Test
    fun playStoreReferrer_isAttributed_andReachesTheServerListRequest() {
        freshReferrerTracker()
        val heard = ArrayList<String>()
        StandInRun.await("the referrer") { ReferrerTracker.refer == "attr" }
        ReferrerTracker.setOnChangeListener(object : ReferrerTracker.ReferrerListener {
            override fun onReferrer(ref: String) { heard.add(ref) }
        })
        assertEquals(listOf("attr"), heard)
        UserViewModel.isRefreshing = false // a refresh an earlier test's looper dropped
        val before = server.getlistQueries.size
        UserViewModel.dispatch(RefreshAction.RefreshSetting("referrer"))
        StandInRun.await("the server list request") { server.getlistQueries.size > before && !UserViewModel.isRefreshing }
        assertTrue(server.getlistQueries.last(), server.getlistQueries.last().contains("refer=attr"))
    }
}
