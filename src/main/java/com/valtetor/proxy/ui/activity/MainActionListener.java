/*
 * Ad callback that runs a pending user action once the ad is shown or fails to show, so the action
 * happens either way.
 */
package com.valtetor.proxy.ui.activity;

import listener.AdEventListener;
import app.service.ProxyAction;
import app.service.V2rayController;

public final class MainActionListener implements AdEventListener {

    public final String action;
    public final MainActivity activity;

    public MainActionListener(String action, MainActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdShowFailed(String msg) {
        handleAction();
    }

    @Override
    public void onAdDismissed() {

    }

    @Override
    public void onAdShowed() {
        handleAction();
    }

    /**
     * Both add-time strings dispatch the same AddTime action, and an unknown string matches no
     * case and does nothing; a click or a dismissal never reaches this method.
     */
    public void handleAction() {
        switch (action) {
            case "I_add_time_detail", "I_add_time_main" -> {
                V2rayController.INSTANCE.dispatch(ProxyAction.AddTime.INSTANCE);
            }
            case "I_connected" -> {
                activity.onConnected(false);
            }
            case "I_disconnect" -> {
                V2rayController.INSTANCE.dispatch(ProxyAction.Disconnect.INSTANCE);
            }
        }
    }
}
