/*
 * Drives the SDK facades in one Robolectric test started through JUnitCore. It tracks an event
 * with properties, a timed event around a 1500 ms pause, a purchase and a subscription report,
 * then lets 8000 ms of main-looper time pass. Next it prints the stored event count and the
 * collector's uploads, each event's name shown with only its own properties. Last it builds a
 * RatingBar from an attribute set on a bare activity and clicks its fourth child.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import com.alsazo.analytics.STAnalytics;
import com.alsazo.analytics.STAnalyticsUtils;
import com.alsazo.analytics.data.room.XoxAnalyticsDB;
import com.alsazo.iap.STIAPReport;
import com.alsazo.ias.STIASReport;
import com.valtetor.proxy.ui.weight.RatingBar;
import com.xaitech.orange.R;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: what another program does with the SDK's facades that the app itself
 * never calls (a purchase, a subscription, an event with properties, a timed event), then what the
 * SDK stored and what reached the analytics collector; and the RatingBar control made with its
 * attributes, with one star clicked. Runs under the same host as the program start.
 */
public class SdkExample {
  /**
   * Exits with 0 when the test run succeeded and 1 otherwise, after printing each failure's trace
   * to standard error.
   */
  public static void main(String[] args) {
    Result r = new JUnitCore().run(Run.class);
    r.getFailures().forEach(f -> System.err.println("FAILURE: " + f.getTrace()));
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @RunWith(RobolectricTestRunner.class)
  public static class Run {
    @Test
    public void run() throws Exception {
      Application app = RuntimeEnvironment.getApplication(); // App.onCreate has set up the SDK

      STAnalytics.track("example_open", Map.of("screen", "example", "count", 3));
      STAnalyticsUtils.trackTimerStart("example_read");
      // Advances the main looper's clock by 1500 ms in 50 ms steps between the timer's start and
      // end.
      pass(1500);
      STAnalyticsUtils.trackTimerEnd("example_read", Map.of("article", "welcome"));
      STIAPReport.reportPurchaseSuccess("GPA.0001", "coins_100", 1.99, "USD");
      STIASReport.reportSubscribeSuccess("GPA.0002", "GPA.0002..0", "vip_month", 4.99, "EUR");
      // The real 20 ms sleeps inside pass give background threads time as well, so the SDK's work
      // can finish before the store and the collector are read.
      pass(8000);

      XoxAnalyticsDB db = XoxAnalyticsDB.Companion.getInstance(app);
      System.out.println("events still stored: " + db.eventDao().queryEventCount());
      String answer;
      // The collector's answer is read whole and decoded as UTF-8; it must be a JSON array or the
      // next line throws.
      try (InputStream in = new URL("https://st.analytics.example/").openStream()) {
        answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      JSONArray uploads = new JSONArray(answer);
      System.out.println("uploads received by the collector: " + uploads.length());
      for (int i = 0; i < uploads.length(); i++) {
        // Each upload is a string that itself holds a JSON array of events, so it is parsed a
        // second time.
        JSONArray batch = new JSONArray(uploads.getString(i));
        for (int j = 0; j < batch.length(); j++) {
          JSONObject body = batch.getJSONObject(j).getJSONObject("body");
          // optString gives an empty name when "#event_name" is absent, and a missing "properties"
          // prints as {}.
          System.out.println("  " + body.optString("#event_name") + " " + ownProperties(body.optJSONObject("properties")));
        }
      }

      // setup takes the bare Activity through create, start and resume, so the bar gets a context
      // with a window.
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      AttributeSet attrs = Robolectric.buildAttributeSet()
          .addAttribute(R.attr.starImageSize, "24dp")
          .addAttribute(R.attr.starCount, "5")
          .addAttribute(R.attr.starNormal, "@drawable/region_flag_smart")
          .addAttribute(R.attr.starSelected, "@mipmap/ic_launcher")
          .addAttribute(R.attr.starStep, "2")
          .build();
      RatingBar bar = new RatingBar(activity, attrs);
      bar.setListener(step -> System.out.println("rating bar reports step " + step));
      LinearLayout root = new LinearLayout(activity);
      root.addView(bar);
      activity.setContentView(root);
      // Lets posted work and layout run before the star children are counted.
      pass(100);
      System.out.println("rating bar shows " + bar.getChildCount() + " stars; clicking the 4th");
      // Children are indexed from 0, so index 3 is the fourth star.
      bar.getChildAt(3).performClick();
    }

    /** An event's properties less those that the SDK adds to every event (device, app, network). */
    static JSONObject ownProperties(JSONObject props) throws Exception {
      JSONObject own = new JSONObject();
      // A null properties object gives an empty result instead of throwing.
      if (props == null) return own;
      for (java.util.Iterator<String> k = props.keys(); k.hasNext(); ) {
        String key = k.next();
        // Keys without "#" are kept, and so are the listed "#" keys; matches() must cover the
        // whole key, so "#iap_price" and "#event_duration" stay while any other "#" key is
        // dropped.
        if (!key.startsWith("#") || key.matches("#(iap|ias)_.*|#event_duration|#active_android_id|#latest_firebase_iid"))
          own.put(key, props.get(key));
      }
      return own;
    }

    static void pass(long ms) throws InterruptedException {
      // Each step sleeps 20 ms of real time and advances the looper 50 ms; a span that is not a
      // multiple of 50 rounds up, so 120 runs three steps, 150 ms.
      for (long t = 0; t < ms; t += 50) {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      }
    }
  }
}
