// Part of the stand-in for the Google Mobile Ads SDK (play-services-ads): the ad network side.
// A request is answered on the main thread; ad unit ids listed in the system property
// standin.ads.fail (comma separated) get no fill, and standin.ads.delay (ms, default 0) is how long an
// answer takes. It also hands a shown interstitial to the stand-in AdActivity.
package standin.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import java.util.Arrays;
import java.util.function.Consumer;

public final class AdNetwork {
    /** The SDK's code for a request that got no ad. */
    static final int ERROR_CODE_NO_FILL = 3;

    private static AdManagerInterstitialAd presented;

    private AdNetwork() {
    }

    public static void request(String adUnitId, Runnable filled, Consumer<LoadAdError> failed) {
        boolean fails = Arrays.stream(System.getProperty("standin.ads.fail", "").split(","))
                .anyMatch(id -> id.trim().equals(adUnitId));
        long delay = Long.getLong("standin.ads.delay", 0L);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (fails) {
                failed.accept(new LoadAdError(ERROR_CODE_NO_FILL, "No fill."));
            } else {
                filled.run();
            }
        }, delay);
    }

    public static synchronized void present(Activity from, AdManagerInterstitialAd ad) {
        presented = ad;
        from.startActivity(new Intent(from, AdActivity.class));
    }

    public static synchronized AdManagerInterstitialAd takePresented() {
        AdManagerInterstitialAd ad = presented;
        presented = null;
        return ad;
    }
}
