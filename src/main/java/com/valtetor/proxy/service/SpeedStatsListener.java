/*
 * Callback that is handed a SpeedStats object each time stats are reported.
 */
package com.valtetor.proxy.service;

import com.valtetor.proxy.bean.SpeedStats;

public interface SpeedStatsListener {
    void onSpeedStats(SpeedStats stats);
}
