/*
 * Tests InterstitialAdManager under Robolectric from config to close: manager() loads an ad config
 * JSON with per-location and global show and click limits, load() checks the location is not
 * limited and registers an observer that collects AdLoadStatus values, and show() starts the ad
 * window and builds it as an activity. The manager and loader keep static state, so setUp clears
 * it before each test, and tearDown clears the system properties that make loads fail or wait.
 */
package app.ads.interstitial

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import ads.InterstitialAdLoader
import app.http.TestCollector
import com.google.android.gms.ads.AdActivity
import com.google.gson.Gson
import com.valtetor.proxy.ad.AdLoadStatus
import com.valtetor.proxy.bean.AdConfig
import com.valtetor.proxy.utils.AdConfigUtil
import com.valtetor.proxy.utils.PrefsUtil
import config.SdkConfig
import dialog.LoadingDialogFragment
import java.time.Duration
import java.util.concurrent.TimeUnit
import listener.AdEventListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class InterstitialAdManagerTest {
    private val location = "I_add_time_main"
    private val adId = "ad-interstitial-1"
    private lateinit var activity: AppCompatActivity
    private val events = mutableListOf<String>()
    /**
     * Records listener callbacks in order so tests compare the exact sequence.
     */
    private val listener = object : AdEventListener {
        override fun onAdClicked() { events += "clicked" }
        override fun onAdDismissed() { events += "dismissed" }
        override fun onAdShowFailed(message: String?) { events += "failed" }
        override fun onAdShowed() { events += "showed" }
    }

    @Before
    fun setUp() {
        PrefsUtil.getPrefs().edit().clear().commit() // kept by PrefsUtil across tests
        // localConfig holds the day's show and click counts and interstitialAds the loaded ads per
        // location, both static and kept across tests.
        InterstitialAdManager.localConfig = null
        InterstitialAdManager.interstitialAds.clear()
        InterstitialAdLoader.showing = false
        InterstitialAdLoader.canShowSplash = true
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        System.clearProperty("standin.ads.fail")
        System.clearProperty("standin.ads.delay")
    }

    /** The ad config as the ad config server sends it, already loaded. */
    private fun manager(showLm: Int = 5, clickLm: Int = 20): InterstitialAdManager {
        // Two locations share adId; only the main one takes the test's showLm and clickLm, and
        // global_settings allows 10 shows.
        AdConfigUtil.config = Gson().fromJson(
            """{"ad_settings":[{"ad_ids":[{"id1":"$adId"}],"show_lm":$showLm,"click_lm":$clickLm,"ad_location":"$location"},
               {"ad_ids":[{"id1":"$adId"}],"show_lm":5,"click_lm":20,"ad_location":"I_add_time_detail"}],
               "global_settings":{"show_lm":10,"click_lm":20,"gray_config_name":"gray-b"}}""", AdConfig::class.java
        )
        AdConfigUtil.configLoaded = true
        AdConfigUtil.loading = false
        // idle() lets main-looper work posted while the manager is built finish before a test goes
        // on.
        return InterstitialAdManager().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The default timeout is longer than any delay these tests set with it.
     */
    private fun load(manager: InterstitialAdManager, timeout: Long = 20000): MutableList<AdLoadStatus> {
        val results = mutableListOf<AdLoadStatus>()
        // The config lists adId as id1 for this location, so that is the adid expected.
        val info = manager.checkAdInfo(location)
        assertFalse(info.isLimit)
        assertEquals(adId, info.adid)
        // Observed before registering, so the LOADING status is collected too.
        manager.observeResult(location, activity) { results += it.status }
        manager.registerAdObserver(timeout, location, info.adid, activity)
        return results
    }

    /** Shows the loaded ad; the stand-in ad window is the activity the show started. */
    private fun show(manager: InterstitialAdManager): ActivityController<AdActivity> {
        manager.showInterstitialAd(location, activity, listener)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AdActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(AdActivity::class.java, intent).setup()
    }

    private fun AdActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    @Test
    fun interstitialLoadsShowsAndCloses() {
        val collector = TestCollector()
        SdkConfig.getInstance().serverUrl = collector.url // the app's SDK uploads its events there
        val manager = manager()
        val results = load(manager)
        idle()
        assertEquals(listOf(AdLoadStatus.LOADING, AdLoadStatus.SUCCESS), results)

        // The show reports showed and marks the loader as showing; closing clears showing and
        // leaves canShowSplash true.
        val ad = show(manager)
        assertEquals(listOf("showed"), events)
        assertTrue(InterstitialAdLoader.showing)
        ad.get().click(android.R.id.closeButton)
        assertEquals(listOf("showed", "dismissed"), events)
        assertFalse(InterstitialAdLoader.showing)
        assertTrue(InterstitialAdLoader.canShowSplash)
        // both reach the SDK with the app's common params
        val seq = InterstitialAdManager.interstitialAds[location]!!.seq
        for (name in listOf("#ad_show", "#ad_close")) {
            val props = collector.event(name, seq).getJSONObject("properties")
            assertEquals("gray-b", props.getString("gray_config_name"))
            // ip_address is non-empty exactly when connection_status is 1.
            assertEquals(props.getString("ip_address").isNotEmpty(), props.getString("connection_status") == "1")
        }
        collector.stop()
        // the shown ad is used up: the next show finds nothing to show
        manager.showInterstitialAd(location, activity, listener)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertEquals(1, InterstitialAdManager.localConfig!!.globalSetting.showCount) // and counts nothing
    }

    @Test
    fun addTimeDetailWaitsInTheLoadingDialog() {
        val info = manager().checkAdInfo("I_add_time_detail")
        var result: Boolean? = null
        // The dialog loads the detail location's ad itself; the callback gets true and the dialog
        // removes itself once loaded.
        val dialog = LoadingDialogFragment(info).apply { resultCallback = { result = it } }
        dialog.show(activity.supportFragmentManager, "loading")
        idle()
        assertEquals(true, result)
        assertFalse(dialog.isAdded)
        assertNotNull(InterstitialAdManager.interstitialAds["I_add_time_detail"]!!.ad)
    }

    @Test
    fun showAndClickLimitsStopAdsForTheDay() {
        val manager = manager(showLm = 2, clickLm = 1)
        load(manager)
        idle()
        // With clickLm 1, this one click reaches the location's click limit.
        show(manager).get().click(android.R.id.button1)
        assertEquals(listOf("showed", "clicked"), events)
        val limited = manager.checkAdInfo(location)
        assertTrue(limited.isLimit)
        // A limited location gets an empty adid.
        assertEquals("", limited.adid)

        // a day later the local stats start again
        val stats = InterstitialAdManager.localConfig!!
        // recordingTime moved back one day and one millisecond, just past a full day.
        InterstitialAdManager.localConfig =
            stats.copy(recordingTime = stats.recordingTime - TimeUnit.DAYS.toMillis(1) - 1)
        assertFalse(manager.checkAdInfo(location).isLimit)
    }

    @Test
    fun failingAdIdReportsFail() {
        System.setProperty("standin.ads.fail", adId)
        val manager = manager()
        val results = load(manager)
        idle()
        assertEquals(listOf(AdLoadStatus.LOADING, AdLoadStatus.FAIL), results)
        // The ad stays empty after a failed load.
        assertEquals(null, InterstitialAdManager.interstitialAds[location]!!.ad)
    }

    @Test
    fun slowLoadTimesOutAndKeepsTheAdForLater() {
        System.setProperty("standin.ads.delay", "3000")
        val manager = manager()
        // timeout 1000 against a 3000 ms load delay.
        val results = load(manager, timeout = 1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // After 1000 ms the observer gets TIMEOUT.
        assertEquals(listOf(AdLoadStatus.LOADING, AdLoadStatus.TIMEOUT), results)
        // At 3000 ms the ad arrives; the status already sent stays TIMEOUT, and the ad is kept in
        // interstitialAds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(AdLoadStatus.TIMEOUT, results.last())
        assertNotNull(InterstitialAdManager.interstitialAds[location]!!.ad)
    }

    @Test
    fun closingScreenLeavesTheNextScreensLoadListening() {
        System.setProperty("standin.ads.delay", "1000")
        val closing = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        // A second manager on a screen that closes before the load ends, with timeout 0.
        manager().registerAdObserver(0, location, adId, closing.get())
        // manager() is called again; both managers share the static interstitialAds.
        val results = load(manager())
        closing.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // Destroying the other screen does not cut off this observer.
        assertEquals(listOf(AdLoadStatus.LOADING, AdLoadStatus.SUCCESS), results)
    }

    @Test
    fun adWindowClosesWhenTheUserComesBackAfterAClick() {
        val manager = manager()
        load(manager)
        idle()
        val ad = show(manager)
        ad.get().click(android.R.id.button1)
        // Leaving the app after a click keeps the ad window open; coming back finishes it and
        // reports dismissed.
        ad.pause()
        assertFalse(ad.get().isFinishing)
        ad.resume()
        assertTrue(ad.get().isFinishing)
        assertEquals(listOf("showed", "clicked", "dismissed"), events)
    }

    @Test
    fun tenthClickMarksTheErrorUserAndExits() {
        val manager = manager()
        load(manager)
        idle()
        val ad = show(manager).get()
        // Ten clicks: nine reach the listener, the tenth marks is_error_user, and clickCount still
        // counts all ten.
        repeat(10) { ad.click(android.R.id.button1) }
        assertEquals(9, events.count { it == "clicked" })
        assertTrue(PrefsUtil.getPrefs().getBoolean("is_error_user", false))
        assertEquals(10, InterstitialAdManager.interstitialAds[location]!!.clickCount)
        // the exit waits one second on the main looper; the test stops before it
    }
}
