/*
 * Callback for remaining milliseconds; TickCountDownTimer calls it once per second.
 */
package com.valtetor.proxy.service;

public interface TimeListener {
    /**
     * 按照秒回调剩余的毫秒数
     */
    void onTimeTick(long millsUntilFinished);
}
