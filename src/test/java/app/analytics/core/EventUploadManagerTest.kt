/*
 * Tests EventUploadManager against a TestCollector server using the real event store from
 * EventDataAdapter. Rows are written and read through the store's lambdas run on TaskQueue via
 * onDb, which blocks until the job is done, and upload effects that finish on other threads are
 * awaited by polling with waitUntil.
 */
package app.analytics.core

import analytics.calibration.TimeCalibration
import analytics.data.AddJsonLambda
import analytics.data.CleanupBatchLambda
import analytics.data.DeleteAllLambda
import analytics.data.EventDataAdapter
import analytics.data.ReadEventsDataFromDbLambda
import app.config.EventRecord
import app.http.TestCollector
import app.taskqueue.asyncSequential
import config.SdkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EventUploadManagerTest {
    private val collector = TestCollector()
    private lateinit var adapter: EventDataAdapter

    /**
     * The SDK sends to the collector's url, so uploads land where tests read them.
     */
    @Before
    fun setUp() {
        SdkConfig.getInstance().context = RuntimeEnvironment.getApplication()
        SdkConfig.getInstance().serverUrl = collector.url
        adapter = EventDataAdapter.initialize(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = collector.stop()

    /**
     * Runs the block as one sequential job on the database queue and blocks the test thread for
     * its result.
     */
    private fun <T> onDb(block: suspend CoroutineScope.() -> T): T = runBlocking { TaskQueue.get().asyncSequential(block).await() }

    /**
     * Each row body carries e_ plus syn as #event_name, syn as #event_syn and as property n, and
     * is marked not time-calibrated.
     */
    private fun add(syn: String): suspend CoroutineScope.() -> Int {
        val body = JSONObject().put("#event_name", "e_$syn").put("#event_syn", syn).put("properties", JSONObject().put("n", syn))
        return AddJsonLambda(adapter, JSONObject().put("body", body).put("time_calibrated", false), syn)
    }

    /**
     * An add result of 0 is taken as success.
     */
    private fun store(vararg syns: String) = syns.forEach { assertEquals(0, onDb(add(it))) }

    /** The #event_syn of every stored row (the app's own SDK stores events beside the test's). */
    private fun storedSyns(): List<String> {
        val rows = JSONArray(onDb(ReadEventsDataFromDbLambda(adapter, 1000)))
        return (0 until rows.length()).map { rows.getJSONObject(it).getJSONObject("body").getString("#event_syn") }
    }

    /**
     * Polls every 50 ms and fails with what after about ten seconds.
     */
    private fun waitUntil(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError(what)
            Thread.sleep(50)
        }
    }

    @Test
    fun storedEventsAreUploadedThenRemoved() {
        store("a1", "a2", "a3")
        EventUploadManager(adapter).flush()
        assertEquals("a2", collector.event("e_a2").getJSONObject("properties").getString("n"))
        collector.event("e_a1")
        collector.event("e_a3")
        waitUntil("rows removed") { storedSyns().none { it.startsWith("a") } }
        // currentDbTime must end up at the collector's DATE_MILLIS after an upload.
        waitUntil("calibrated from Date") { TimeCalibration.instance.currentDbTime == TestCollector.DATE_MILLIS }
    }

    @Test
    fun failedUploadKeepsRowsCountsRetryAndSendsLater() {
        // A 500 reply keeps the row, counts one retry and logs quality code 3001.
        collector.status = 500
        store("b1")
        val manager = EventUploadManager(adapter)
        manager.flush()
        waitUntil("retry counted") { manager.retryCount == 1 }
        assertTrue("b1" in storedSyns())
        waitUntil("quality code 3001") { ShadowLog.getLogsForTag("QualityLog").any { "code=3001" in it.msg } }
        // Once the server accepts, the next flush sends the kept row and removes it.
        collector.status = 200
        manager.flush()
        collector.event("e_b1")
        waitUntil("sent once back") { "b1" !in storedSyns() }
    }

    @Test
    fun rowFailingHashCheckIsLeftOutOfTheBatch() {
        val batch = onDb {
            add("c1")(this)
            // Inserted straight through the DAO with a body and a tab-separated number that does
            // not pass the read's check.
            adapter.storage!!.database!!.eventDao().insertEvent(EventRecord("c2", "{\"body\":{}}\t12345", 1L))
            ReadEventsDataFromDbLambda(adapter, 1000)(this)
        }
        val syns = JSONArray(batch).let { rows -> (0 until rows.length()).map { rows.getJSONObject(it).getJSONObject("body").optString("#event_syn") } }
        assertTrue("c1" in syns)
        // That row's empty body would show up as an empty #event_syn.
        assertFalse("" in syns)
    }

    @Test
    fun countFollowsDeletedRows() {
        val storage = adapter.storage!!
        // One job on the database queue, so the app's own events cannot come between.
        val counts = onDb {
            // Emptying the store first makes the counts start from zero.
            DeleteAllLambda(adapter)(this)
            listOf("d1", "d2", "d3").forEach { add(it)(this) }
            val stored = storage.eventCount
            CleanupBatchLambda(adapter, listOf("d1", "d2"))(this)
            val cleaned = storage.eventCount
            // At 5000 the oldest 2500 go once: the count then holds the new row too.
            storage.eventCount = 5000
            add("d4")(this)
            listOf(stored, cleaned, storage.eventCount)
        }
        assertEquals(listOf(3, 1, 2501), counts)
    }
}
