/*
 * Runs the app's screens: the launch of MainActivity with the splash, the splash's ad, a replayed
 * connected state, feedback and policy, exit, and the custom RatingBar. useAdConfig sets
 * AdConfigUtil to a finished load with the given config and empties the cached copy. Each setUp
 * resets the interstitial singletons and the ad-click flag, so every test starts with no ad
 * showing. Tests click views and check the intents, dialogs and toasts the shadows recorded, so no
 * other app is started.
 */
package com.valtetor.proxy.ui.activity

import ads.InterstitialAdLoader
import com.valtetor.proxy.utils.AdActivityTracker
import app.ads.interstitial.InterstitialAdManager
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.ImageView
import app.service.ProxyState
import app.service.V2rayController
import com.google.android.gms.ads.AdActivity
import com.google.gson.Gson
import com.valtetor.proxy.bean.AdConfig
import com.valtetor.proxy.bean.V2rayConfig
import com.valtetor.proxy.ui.weight.RatingBar
import com.valtetor.proxy.utils.AdConfigUtil
import com.valtetor.proxy.utils.PrefsUtil
import com.xaitech.orange.R
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

/** The ad config as loaded from the ad config server (null: none), nothing cached. */
internal fun useAdConfig(json: String?) {
    // With loading off and configLoaded on, the config field counts as the finished result.
    AdConfigUtil.loading = false
    AdConfigUtil.configLoaded = true
    // Gson returns null for null JSON, which leaves no ad config.
    AdConfigUtil.config = Gson().fromJson(json, AdConfig::class.java)
    // Empties the cached copy, so nothing saved by an earlier test is read back.
    PrefsUtil.putValue("ad_config_buffer", "")
}

@RunWith(RobolectricTestRunner::class)
class AppScreensTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun bindAsTheSystemDoes() {
        // Real binding lets the screens bind the actual service.
        System.setProperty("robolectric.bindRealServices", "true")
        // the ads' singletons outlive a test
        InterstitialAdManager.localConfig = null
        InterstitialAdManager.interstitialAds.clear()
        InterstitialAdLoader.showing = false
        AdActivityTracker.setAdClick(false)
    }

    private fun launchMain(): MainActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Drops the splash start so tests see only the intents their own clicks start.
        shadowOf(main).clearNextStartedActivities()
        return main
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun star(bar: RatingBar, i: Int) = (bar.getChildAt(i) as ImageView).drawable

    @Test
    fun startShowsMainScreenWithSplashOverIt() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // The first start records install_time.
        assertTrue(PrefsUtil.getPrefs().getLong("install_time", 0) > 0)
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(app.getString(R.string.disconnected), main.mBinding.tvConnectState.text.toString())
        assertEquals(app.getString(R.string.go), main.mBinding.tvGo.text.toString())
        val root = main.window.decorView
        // Draws the whole view tree onto a bitmap the size of the decor view, so a failure while
        // drawing fails the test.
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun otherProcessSkipsTheSetUp() {
        // This pid is listed under the ":remote" process name, so the app finds itself outside its
        // main process.
        val other = ActivityManager.RunningAppProcessInfo(app.packageName + ":remote", Process.myPid(), null)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(other))
        // commit() clears the prefs at once, so install_time can only come from this onCreate.
        PrefsUtil.getPrefs().edit().clear().commit()
        app.onCreate()
        assertFalse(PrefsUtil.getPrefs().contains("install_time"))
    }

    @Test
    fun splashShowsTheAppOpenAdAndClosesWithIt() {
        // One ad unit at the I_app_start location.
        useAdConfig("""{"ad_settings":[{"ad_ids":[{"id1":"splash-unit"}],"show_lm":99,"click_lm":99,
            "ad_location":"I_app_start"}],"global_settings":{"show_lm":99,"click_lm":99}}""")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle()
        val adIntent = shadowOf(splash).nextStartedActivity
        assertEquals(AdActivity::class.java.name, adIntent.component!!.className)
        val ad = Robolectric.buildActivity(AdActivity::class.java, adIntent).setup().get()
        // The splash waits while the ad is up and finishes only once the ad closes.
        assertFalse(splash.isFinishing)
        ad.finish()
        assertTrue(splash.adShown && splash.isFinishing)
    }

    @Test
    fun splashClosesAfterTwoConfigRetries() {
        useAdConfig(null)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle()
        // With no config the splash retries twice and then closes.
        assertEquals(2, splash.retryCount)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun reopenedMainScreenShowsTheReplayedConnectedState() {
        PrefsUtil.putValue("config_buffer_2", """[{"id":"1","name":"Japan","code":"jp","signal":3,
            "serverList":[{"ip":"198.51.100.7","port":[443],"pwd":"secret","rank":1,"load":0,"server":1}]}]""")
        // A first main screen is created and destroyed, so the next launch is a reopen.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        val main = launchMain()
        assertEquals("Japan", main.mBinding.tvRegion.text.toString())
        // What the bound service replays after BindService: its state, marked as registered.
        V2rayController.postState(ProxyState.ConnectedState(true, V2rayConfig("198.51.100.7", 443, "secret", "jp", "Japan", 1, 1)))
        idle()
        assertEquals(app.getString(R.string.connected), main.mBinding.tvConnectState.text.toString())
        assertEquals(View.VISIBLE, main.mBinding.connectedPanel.visibility)
        assertEquals(3, main.currentState)
        // A replayed state opens no connect result dialog.
        assertNull(main.connectResultDialog)
    }

    @Test
    fun feedbackStartsTheMailIntent() {
        val main = launchMain()
        main.mBinding.tvFeedback.performClick()
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
    }

    @Test
    fun feedbackWithoutMailAppSaysSo() {
        val main = launchMain()
        // checkActivities(true) makes startActivity throw when no activity handles the intent, so
        // the click must fall back to the toast.
        shadowOf(app).checkActivities(true)
        main.mBinding.tvFeedback.performClick()
        assertEquals(app.getString(R.string.feedback_send_fail), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun policyOpensAndBackReturns() {
        val main = launchMain()
        main.mBinding.tvPolicy.performClick()
        val intent = shadowOf(main).nextStartedActivity
        val policy = Robolectric.buildActivity(PolicyActivity::class.java, intent).setup().get()
        policy.findViewById<View>(R.id.tv_back)!!.performClick()
        assertTrue(policy.isFinishing)
        assertFalse(main.isFinishing)
    }

    @Test
    fun exitFinishesTheScreensAndEndsTheProcess() {
        val below = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = launchMain()
        below.pause().stop().destroy() // a screen under the top one closes first
        val previous = System.getSecurityManager()
        // checkExit throws, which turns System.exit into an exception carrying the status;
        // checkPermission allows everything else, including putting the previous manager back.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            main.mBinding.tvExit.performClick()
            fail("the process did not exit")
        } catch (e: SecurityException) {
            assertEquals("exit 0", e.message)
        } finally {
            System.setSecurityManager(previous)
        }
        assertTrue(main.isFinishing)
        // ShadowProcess records the kill of this pid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun ratingBarReportsTheClickedStar() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.starImageSize, "24dp").addAttribute(R.attr.starCount, "5")
            .addAttribute(R.attr.starNormal, "@drawable/ic_connected")
            .addAttribute(R.attr.starSelected, "@drawable/region_flag_smart")
            .addAttribute(R.attr.starStep, "2").build()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bar = RatingBar(activity, attrs)
        var step = 0
        bar.setListener { step = it }
        activity.setContentView(bar)
        assertEquals(5, bar.childCount)
        // The click on the star at index 3 reports step 4.
        bar.getChildAt(3).performClick()
        assertEquals(4, step)
        // shown again (a dialog reopened): the same five stars, the chosen step kept
        activity.setContentView(View(activity))
        activity.setContentView(bar)
        assertEquals(5, bar.childCount)
        // Stars 0 to 3 share the selected drawable, and star 4 keeps a different one.
        assertSame(star(bar, 0), star(bar, 3))
        assertNotSame(star(bar, 3), star(bar, 4))
    }
}
