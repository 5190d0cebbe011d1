// Stand-in for com.google.android.gms.ads.AdActivity of the Google Mobile Ads SDK (play-services-ads):
// the full-screen window of a shown interstitial. It reports shown (and the paid event of the
// impression, with no revenue) when it opens, clicked when its button1 ("Open") is clicked, and
// dismissed when it is closed (closeButton, back, or finish()).
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import standin.ads.AdNetwork;

public class AdActivity extends Activity {
    private AdManagerInterstitialAd ad;
    private boolean dismissed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = AdNetwork.takePresented();
        if (ad == null) {
            finish();
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(40, 40, 60));
        TextView label = new TextView(this);
        label.setText("Ad\n" + ad.getAdUnitId());
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        root.addView(label);
        Button open = new Button(this);
        open.setId(android.R.id.button1);
        open.setText("Open");
        open.setOnClickListener(v -> {
            FullScreenContentCallback callback = ad.getFullScreenContentCallback();
            if (callback != null) callback.onAdClicked();
        });
        root.addView(open);
        Button close = new Button(this);
        close.setId(android.R.id.closeButton);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        root.addView(close);
        setContentView(root);

        FullScreenContentCallback callback = ad.getFullScreenContentCallback();
        if (callback != null) callback.onAdShowedFullScreenContent();
        OnPaidEventListener paid = ad.getOnPaidEventListener();
        if (paid != null) paid.onPaidEvent(new AdValue(0, "USD", 0));
    }

    @Override
    public void finish() {
        super.finish();
        dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismiss(); // closed by the system (back) without finish()
    }

    private void dismiss() {
        if (ad != null && !dismissed) {
            dismissed = true;
            FullScreenContentCallback callback = ad.getFullScreenContentCallback();
            if (callback != null) callback.onAdDismissedFullScreenContent();
        }
    }
}
