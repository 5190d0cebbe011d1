/*
 * A five-second timer that, once it expires, logs a timeout and passes ReferrerTracker's current
 * referrer to its listeners; ticks do nothing.
 */
package com.valtetor.proxy.utils;

import android.os.CountDownTimer;
import android.util.Log;

public final class ReferrerTimeoutTimer extends CountDownTimer {

    public ReferrerTimeoutTimer() {
        super(5000L, 1000L);

    }

    @Override
    public void onFinish() {
        Log.e("devtrace", "refer time out");
        ReferrerTracker.INSTANCE.notifyListeners(ReferrerTracker.INSTANCE.getRefer());
    }

    @Override
    public void onTick(long millsUntilFinished) {
    }
}
