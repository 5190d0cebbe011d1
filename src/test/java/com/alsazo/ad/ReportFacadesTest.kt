/*
 * Checks that the STAdReport, STIAPReport and STIASReport facades turn each call into an uploaded
 * event with the expected properties. setUp initialises ST with a TestCollector's URL; each test
 * reports through a facade, then props() waits at the collector for the named event (and #ad_seq,
 * when given) and returns its properties object. The collector is stopped after every test.
 */
package com.alsazo.ad

import app.http.TestCollector
import com.alsazo.analytics.ST
import com.alsazo.iap.STIAPReport
import com.alsazo.ias.STIASReport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReportFacadesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own collector on a new port.
     */
    private val collector = TestCollector()

    @Before
    fun setUp() = ST.initSDK(RuntimeEnvironment.getApplication(), "test-app", collector.url, "gp", false, 2)

    @After
    fun tearDown() = collector.stop()

    /**
     * seq is given where events from earlier tests could match the name too.
     */
    private fun props(name: String, seq: String? = null) = collector.event(name, seq).getJSONObject("properties")

    @Test
    fun adShowArrivesWithItsRecord() {
        STAdReport.reportShow("ad-1", AdType.INTERSTITIAL, AdPlatform.ADMOB, "home", "seq-1", mutableMapOf("ip_address" to "10.0.0.1"))
        val props = props("#ad_show")
        assertEquals("home", props.getString("#ad_location"))
        assertEquals("seq-1", props.getString("#ad_seq"))
        assertEquals(AdType.INTERSTITIAL.value, props.getInt("#ad_type_code"))
        assertEquals("10.0.0.1", props.getString("ip_address"))
    }

    @Test
    fun aNewSeqEvictsTheOldestRecordNotTheNewest() {
        // Twelve load records, slot-0 to slot-11; the show of load-10 passes an empty location and
        // must take slot-10 from its load record.
        for (i in 0..11) STAdReport.reportLoadBegin("slot-$i", "ad-$i", AdType.NATIVE, AdPlatform.ADMOB, "load-$i")
        // the ad of load-10 is still in progress: its show finds the record of its load
        STAdReport.reportShow("", AdType.NATIVE, AdPlatform.ADMOB, "", "load-10")
        assertEquals("slot-10", props("#ad_show", "load-10").getString("#ad_location"))
    }

    @Test
    fun loadEndCarriesDurationAndResult() {
        STAdReport.reportLoadEnd("home", "ad-2", AdType.NATIVE, AdPlatform.ADMOB, 350L, false, "seq-2", 3, "no fill", mutableMapOf())
        val props = props("#ad_load_end")
        assertEquals(350L, props.getLong("#load_duration"))
        assertFalse(props.getBoolean("#load_result"))
        assertEquals("no fill", props.getString("#error_message"))
    }

    @Test
    fun leftAppIsItsOwnEvent() {
        STAdReport.reportLeftApp("ad-3", AdType.INTERSTITIAL, AdPlatform.ADMOB, "home", "seq-3")
        assertEquals("seq-3", props("#ad_left_app").getString("#ad_seq"))
        STAdReport.reportConversionByLeftApp("ad-3", AdType.INTERSTITIAL, AdPlatform.ADMOB, "home", "seq-3")
        // The conversion reported after leaving the app is tagged with the source by_left_app.
        assertEquals("by_left_app", props("#ad_conversion", "seq-3").getString("#ad_conversion_source"))
    }

    @Test
    fun purchaseArrivesWithOrderPriceAndCurrency() {
        STIAPReport.reportPurchaseSuccess("order-1", "sku-1", 1.99, "USD", mapOf("from" to "shop"))
        val props = props("#iap_purchase_success")
        assertEquals("order-1", props.getString("#iap_order"))
        assertEquals(1.99, props.getDouble("#iap_price"), 0.0)
        assertEquals("USD", props.getString("#iap_currency"))
        assertEquals("shop", props.getString("from"))
    }

    @Test
    fun subscriptionArrivesWithBothOrders() {
        STIASReport.reportSubscribeSuccess("order-0", "order-2", "sku-2", 4.99, "EUR")
        val props = props("#ias_subscribe_success")
        assertEquals("order-0", props.getString("#ias_original_order"))
        assertEquals("order-2", props.getString("#ias_order"))
        assertEquals("EUR", props.getString("#ias_currency"))
        // An exact double comparison: 4.99 has to come back unchanged.
        assertTrue(props.getDouble("#ias_price") == 4.99)
    }
}
