/*
 * Exercises the analytics SDK through its public calls and its internal queues, reading results at
 * a TestCollector whose URL setUp writes into SdkConfig. setUp drains the core and database
 * queues, tracks test_start and waits until it reaches the new collector; tearDown drains again
 * and waits on DataRuntime before stopping the collector. drain() posts latch tasks to CoreRuntime
 * and TaskQueue three times and idles the main looper, so work that queues more work also ends.
 * onDb runs database lambdas in order on TaskQueue, and advance() moves the shadow clock for
 * timers and sessions. events() tracks a marker and, once it has arrived, returns every matching
 * event the collector holds.
 */
package com.alsazo.analytics

import analytics.AnalyticsImp
import analytics.calibration.TimeCalibration
import analytics.data.EventDataAdapter
import analytics.data.GetLatestNetTimeLambda
import analytics.data.IsAppInstallInsertedLambda
import analytics.data.IsFirstSessionStartInsertedLambda
import analytics.data.SetIsAppInstallInsertedLambda
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import app.analytics.core.EventTracker
import app.analytics.core.PresetEventManager
import app.analytics.core.PropertyManager
import app.http.TestCollector
import app.taskqueue.asyncSequential
import app.tasks.TaskRunnable
import com.alsazo.analytics.utils.NetworkUtil
import config.SdkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import monitor.CoreRuntime
import monitor.DataRuntime
import monitor.EventTask
import monitor.MonitorQueue
import monitor.MonitorTask
import monitor.TaskQueue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The SDK as the app starts and calls it; events are read where they arrive, at a collector. */
@RunWith(RobolectricTestRunner::class)
class SdkCoreTest {
    /**
     * A new collector and port for each test instance.
     */
    private val collector = TestCollector()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var adapter: EventDataAdapter

    @Before
    fun setUp() {
        // Draining first lets work queued by an earlier test finish before the server URL changes.
        drain()
        SdkConfig.getInstance().serverUrl = collector.url
        adapter = EventDataAdapter.getInstance()
        // an upload still waiting on an earlier test's server ends by its 30 s timeout
        STAnalytics.track("test_start", null)
        // The 45 s bound is longer than that upload timeout.
        waitUntil("uploads flow", 45_000) { "test_start" in collector.bodies.joinToString() }
    }

    /** The collector stops only once no upload to it is under way. */
    @After
    fun tearDown() {
        drain()
        val done = CountDownLatch(1)
        // The latch counts down only when DataRuntime reaches this task, after the work queued
        // ahead of it.
        DataRuntime.getInstance().offer(Runnable { done.countDown() })
        assertTrue(done.await(45, TimeUnit.SECONDS))
        collector.stop()
    }

    /** Lets the core and database queues and the main thread finish what they were given. */
    private fun drain() = repeat(3) {
        for (queue in listOf(CoreRuntime.get(), TaskQueue.get())) {
            val done = CountDownLatch(1)
            queue.offer(Runnable { done.countDown() })
            assertTrue(done.await(30, TimeUnit.SECONDS))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * runBlocking waits for the result of asyncSequential on TaskQueue, so the read is ordered
     * after the database writes queued before it.
     */
    private fun <T> onDb(block: suspend CoroutineScope.() -> T): T = runBlocking { TaskQueue.get().asyncSequential(block).await() }

    /**
     * ShadowSystemClock.advanceBy moves SystemClock time, which elapsedRealtime readings follow.
     */
    private fun advance(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    private fun waitUntil(what: String, ms: Long = 10_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError(what)
            Thread.sleep(50)
        }
    }

    /** Every arrived event named [name], once the event [marker] tracked after them has arrived. */
    private fun events(name: String, marker: String): List<JSONObject> {
        STAnalytics.track(marker, null)
        // Waits up to 10 s for the marker, giving the events tracked before it time to arrive.
        collector.event(marker)
        // Each body is a JSON array of envelopes; the event sits under "body".
        return collector.bodies.flatMap { body ->
            val array = JSONArray(body)
            (0 until array.length()).map { array.getJSONObject(it).getJSONObject("body") }
        }.filter { it.getString("#event_name") == name }
    }

    private fun JSONObject.props() = getJSONObject("properties")

    @Test
    fun appInitAndTrackedEventsArriveWithTheirProperties() {
        STAnalytics.track("connection_start", mapOf("server" to "de", "n" to 2))
        val event = collector.event("connection_start")
        assertEquals("track", event.getString("#event_type"))
        assertEquals("de", event.props().getString("server"))
        assertEquals("Android", event.props().getString("#os"))
        // the app's own start timer
        assertTrue(collector.event("#initApp").props().getLong("#event_duration") >= 0)
        // trackInternal takes a name that starts with #, and the property comes through.
        STAnalytics.trackInternal("#ad_show", JSONObject().put("#ad_id", "unit-1"))
        assertEquals("unit-1", collector.event("#ad_show").props().getString("#ad_id"))
    }

    @Test
    fun invalidNamesAndPropertiesAreRefused() {
        val codes = LinkedBlockingQueue<Int>()
        // Calls EventTracker directly to read the refusal code; a name with a space gives 2012.
        EventTracker.getInstance().track("bad name", SystemClock.elapsedRealtime(), null) { code, _ -> codes.add(code) }
        assertEquals(2012, codes.poll(10, TimeUnit.SECONDS))
        // A leading digit, 65 characters, and a property key with a space: none of these events
        // may arrive.
        STAnalytics.track("9lives", null)
        STAnalytics.track("a".repeat(65), null)
        STAnalytics.track("good_name", mapOf("bad key" to 1))
        assertTrue(events("good_name", "marker_v").isEmpty())
        val names = collector.bodies.joinToString()
        assertFalse("9lives" in names || "a".repeat(65) in names)
    }

    @Test
    fun timersCountRunningTimeOnly() {
        STAnalyticsUtils.trackTimerStart("download")
        // Time counted: 1000 ms running, then 5000 paused and not counted, then 2000 more, which
        // makes 3000; the second pause changes nothing.
        advance(1000)
        STAnalyticsUtils.trackTimerPause("download")
        STAnalyticsUtils.trackTimerPause("download")
        advance(5000)
        STAnalyticsUtils.trackTimerResume("download")
        advance(2000)
        STAnalyticsUtils.trackTimerEnd("download", mapOf("ok" to true))
        val event = collector.event("download")
        assertEquals(3000, event.props().getLong("#event_duration"))
        assertTrue(event.props().getBoolean("ok"))

        STAnalyticsUtils.trackTimerStart("upload")
        advance(1000)
        STAnalyticsUtils.trackTimerPause("upload")
        advance(4000)
        // Ending while paused counts only the 1000 ms before the pause.
        STAnalyticsUtils.trackTimerEnd("upload")
        assertEquals(1000, collector.event("upload").props().getLong("#event_duration"))
    }

    @Test
    fun userPropertiesAndIdsShowInTheNextEvents() {
        val sdk = AnalyticsImp.getInstance()
        sdk.setExternalId("ext-1")
        sdk.trackUser("#user_set", JSONObject().put("level", 3))
        sdk.setKochavaId("kv-1")
        sdk.setCustomerId("fb-1")
        // The id setters run on the queues, so they have to finish before the marker is tracked.
        drain()
        val userSets = events("#user_set", "after_user")
        assertEquals("ext-1", collector.event("after_user").getString("#external_id"))
        assertTrue(userSets.any { it.getString("#event_type") == "user" && it.props().optInt("level") == 3 })
        assertTrue(userSets.any { it.props().optString("#latest_kochava_id") == "kv-1" })
        assertTrue(userSets.any { it.props().optString("#latest_firebase_iid") == "fb-1" })
    }

    @Test
    fun dataTowerIdListenerGetsTheIdWhichIsKept() {
        // a device id, as a phone has one
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a0b1c2d3e4f5a6b7")
        val ids = LinkedBlockingQueue<String>()
        STAnalytics.getDataTowerId { ids.add(it) }
        // Runs PropertyManager's task on the core queue; drain() waits for it, and the listener
        // then gets a non-empty id.
        CoreRuntime.get().offer(TaskRunnable(PropertyManager.instance, app, 19))
        drain()
        val id = ids.poll(10, TimeUnit.SECONDS)
        assertTrue(!id.isNullOrEmpty())
        // a later start reads it back from the database into #stid
        PropertyManager.instance.userProperties.remove("#stid")
        CoreRuntime.get().offer(TaskRunnable(PropertyManager.instance, app, 19))
        drain()
        // With #stid removed, running the task again must bring back the same id.
        assertEquals(id, PropertyManager.instance.getStid())
        STAnalytics.getDataTowerId { ids.add(it) }
        drain()
        assertEquals(id, ids.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun foregroundAndBackgroundWriteSessionsWithDuration() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        drain()
        // 2000 ms pass between setup and pause; the check allows 100 ms more.
        advance(2000)
        activity.pause().stop()
        drain()
        activity.restart().resume()
        val ends = events("#session_end", "marker_s")
        assertTrue(ends.last().props().getLong("#session_duration") in 2000..2100)
        // After the first session start, the database flag for it is set.
        assertTrue(onDb(IsFirstSessionStartInsertedLambda(adapter)))
        val again = events("#session_start", "marker_s2").last().props()
        assertTrue(again.getBoolean("#resume_from_background"))
        assertFalse(again.getBoolean("#is_first_time"))
    }

    @Test
    fun installEventIsWrittenOnce() {
        val presets = PresetEventManager.lazyInstance.value
        // Clears the install flag so the task writes the install event again.
        onDb(SetIsAppInstallInsertedLambda(adapter, false))
        CoreRuntime.get().offer(TaskRunnable(presets, app, 17))
        val install = collector.event("#app_install").props()
        assertEquals("cnl=gp", install.getString("#referrer_url"))
        assertTrue(install.has("#failed_reason"))
        waitUntil("install marked") { onDb(IsAppInstallInsertedLambda(adapter)) }
        // Clearing the bodies leaves only the second run's events; #user_set_once arriving shows
        // that the task ran.
        collector.bodies.clear()
        CoreRuntime.get().offer(TaskRunnable(presets, app, 17))
        collector.event("#user_set_once")
        drain()
        assertTrue(events("#app_install", "marker_i").isEmpty())
    }

    @Test
    fun serverTimeCalibratesLaterEventsAndIsKept() {
        STAnalytics.track("before_cal", null)
        collector.event("before_cal")
        // The collector's Date header is DATE, and DATE_MILLIS is the same instant in ms;
        // calibration is done once the SDK's time equals it.
        waitUntil("calibrated") { TimeCalibration.instance.currentDbTime == TestCollector.DATE_MILLIS }
        assertEquals(TestCollector.DATE_MILLIS, onDb(GetLatestNetTimeLambda(adapter)))
        STAnalytics.track("after_cal", null)
        // Events after calibration are timed from the server clock, so they are not earlier than
        // DATE_MILLIS.
        assertTrue(collector.event("after_cal").getLong("#event_time") >= TestCollector.DATE_MILLIS)
    }

    @Test
    fun monitorReportsABusyQueueThenSeesItAliveAgain() {
        val monitor = MonitorQueue.getInstance()!!
        monitor.reportPending = true
        val release = CountDownLatch(1)
        // This task blocks the core queue until release, so the monitor sees the queue as busy.
        CoreRuntime.get().offer(Runnable { release.await() })
        monitor.firstStatus = 2
        monitor.executor.execute(EventTask(monitor, MonitorTask(monitor, 2)))
        // The monitor logs code=4001 under the QualityLog tag while the queue is blocked.
        waitUntil("4001 reported") { ShadowLog.getLogsForTag("QualityLog").any { "code=4001" in it.msg } }
        release.countDown()
        // Once the queue is released, firstStatus has to go from the 2 set above to 1.
        waitUntil("core queue alive") { monitor.firstStatus == 1 }
    }

    @Test
    fun networkChangeUpdatesTheNextEvent() {
        val monitor = NetworkUtil.getMonitor(app)
        val manager = monitor.context.getSystemService(ConnectivityManager::class.java)
        // An LTE mobile network reported as connected; after onAvailable the next event's
        // #network_type is "4G".
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED))
        monitor.onAvailable(ShadowNetwork.newInstance(7))
        STAnalytics.track("after_net", null)
        assertEquals("4G", collector.event("after_net").props().getString("#network_type"))
    }
}
