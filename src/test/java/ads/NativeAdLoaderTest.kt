/*
 * Runs NativeAdLoader under Robolectric through NativeAdLifecycleObserver: each test attaches an
 * observer holding the loader and a LiveData result to a built activity, then runs the main looper
 * so the load reports SUCCESS or FAIL. Setting standin.ads.fail to an ad id makes that load fail,
 * and standin.ads.delay holds the result back until the looper is advanced by that many
 * milliseconds.
 */
package ads

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import app.ads.interstitial.AdLoadResult
import com.valtetor.proxy.ad.AdLoadStatus
import com.valtetor.proxy.ad.NativeAdLifecycleObserver
import com.xaitech.orange.R
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeAdLoaderTest {
    private val location = "N_main"

    /**
     * System properties last for the whole JVM, so a value left behind would change later tests.
     */
    @After
    fun tearDown() {
        System.clearProperty("standin.ads.fail")
        System.clearProperty("standin.ads.delay")
    }

    /**
     * The observer is added after setup(), so the lifecycle replays its events up to resumed;
     * idle() then runs posted main-thread work before the result is read.
     */
    private fun load(loader: NativeAdLoader): MutableLiveData<AdLoadResult> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val result = MutableLiveData<AdLoadResult>()
        activity.lifecycle.addObserver(NativeAdLifecycleObserver(location, loader, result))
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    @Test
    fun smallNativeAdShowsItsAssetsUntilClicked() {
        val loader = NativeAdLoader("ad-native-1", location)
        assertEquals(AdLoadStatus.SUCCESS, load(loader).value!!.status)
        val ad = loader.nativeAd!!

        val view = loader.getSmallAdView()!!
        val button = view.findViewById<TextView>(R.id.button)!!
        assertEquals(ad.headline, view.findViewById<TextView>(R.id.title)!!.text.toString())
        assertEquals(ad.body, view.findViewById<TextView>(R.id.content)!!.text.toString())
        assertEquals(ad.callToAction, button.text.toString())

        // A click on the call-to-action drops the ad, so no view can be built afterwards.
        button.performClick()
        assertNull(loader.nativeAd)
        assertNull(loader.getSmallAdView())
    }

    @Test
    fun failingNativeAdIdReportsFail() {
        System.setProperty("standin.ads.fail", "ad-native-2")
        val loader = NativeAdLoader("ad-native-2", location)
        assertEquals(AdLoadStatus.FAIL, load(loader).value!!.status)
        assertNull(loader.getSmallAdView())
    }

    @Test
    fun closingScreenLeavesTheNextScreensLoadListening() {
        System.setProperty("standin.ads.delay", "1000")
        val loader = NativeAdLoader("ad-native-3", location)
        val closing = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val next = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        // Two screens share one loader; only the second one's result is checked after the first is
        // destroyed.
        closing.get().lifecycle.addObserver(NativeAdLifecycleObserver(location, loader, MutableLiveData()))
        val result = MutableLiveData<AdLoadResult>()
        next.get().lifecycle.addObserver(NativeAdLifecycleObserver(location, loader, result))
        closing.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(AdLoadStatus.SUCCESS, result.value!!.status)
    }
}
