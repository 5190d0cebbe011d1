/*
 * Counts down from the given milliseconds, passing the remaining time to the holder's listener
 * once per second and 0 on finish.
 */
package com.valtetor.proxy.service;

import android.os.CountDownTimer;

public final class TickCountDownTimer extends CountDownTimer {
    public final CountdownHolder holder;

    @Override
    public void onFinish() {
        this.holder.listener.onTimeTick(0);
    }

    @Override
    public void onTick(long millsUntilFinished) {
        this.holder.listener.onTimeTick(millsUntilFinished);
    }

    public TickCountDownTimer(long millis, CountdownHolder holder) {
        super(millis, 1000);
        this.holder = holder;
    }
}
