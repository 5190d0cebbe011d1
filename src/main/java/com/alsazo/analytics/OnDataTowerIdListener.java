/*
 * Callback that is handed an id string once its retrieval completes.
 */
package com.alsazo.analytics;

public interface OnDataTowerIdListener {

    void onDataTowerIdCompleted(String id);
}
