/*
 * Holds typed references to the main screen's views, so MainActivity reads them as fields instead
 * of searching by id each time. inflate builds the view tree without a parent, and the private
 * constructor looks up every id once against that root.
 */
package com.xaitech.orange.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.valtetor.proxy.ui.weight.PointView;
import com.valtetor.proxy.ui.weight.StatePointView;
import com.xaitech.orange.R;

/**
 * View binding of res/layout/activity_main.xml: one field per view id.
 */
public final class ActivityMainBinding {

    /**
     * Root of the inflated tree; every field below is a descendant found from it.
     */
    private final LinearLayout rootView;
    public final TextView tvPolicy;
    public final TextView tvFeedback;
    public final TextView tvExit;
    public final ImageView ivRegion;
    public final TextView tvRegion;
    public final StatePointView connectStateView;
    public final TextView tvConnectState;
    public final PointView progressButton;
    public final ImageView ivConnected;
    public final TextView tvGo;
    public final LinearLayout connectingLayout;
    public final LinearLayout connectedPanel;
    public final TextView tvAddTimeTips;
    public final LinearLayout connectedDetailsPanel;
    public final TextView tvRxRate;
    public final TextView tvTxRate;
    public final LinearLayout connectedActionsPanel;
    public final TextView tvAddTime;
    public final TextView tvSpeedTest;
    public final FrameLayout flNativeAd;

    /**
     * Each lookup is generic, so the returned view is cast to the field's type; a view of another
     * class under that id throws ClassCastException here, and an id absent from the layout leaves
     * its field null.
     */
    private ActivityMainBinding(LinearLayout rootView) {
        this.rootView = rootView;
        tvPolicy = rootView.findViewById(R.id.tv_policy);
        tvFeedback = rootView.findViewById(R.id.tv_feedback);
        tvExit = rootView.findViewById(R.id.tv_exit);
        ivRegion = rootView.findViewById(R.id.iv_region);
        tvRegion = rootView.findViewById(R.id.tv_region);
        connectStateView = rootView.findViewById(R.id.connect_state_view);
        tvConnectState = rootView.findViewById(R.id.tv_connect_state);
        progressButton = rootView.findViewById(R.id.progress_button);
        ivConnected = rootView.findViewById(R.id.iv_connected);
        tvGo = rootView.findViewById(R.id.tv_go);
        connectingLayout = rootView.findViewById(R.id.connecting_layout);
        connectedPanel = rootView.findViewById(R.id.connected_panel);
        tvAddTimeTips = rootView.findViewById(R.id.tv_add_time_tips);
        connectedDetailsPanel = rootView.findViewById(R.id.connected_details_panel);
        tvRxRate = rootView.findViewById(R.id.tv_rx_rate);
        tvTxRate = rootView.findViewById(R.id.tv_tx_rate);
        connectedActionsPanel = rootView.findViewById(R.id.connected_actions_panel);
        tvAddTime = rootView.findViewById(R.id.tv_add_time);
        tvSpeedTest = rootView.findViewById(R.id.tv_speed_test);
        flNativeAd = rootView.findViewById(R.id.fl_native_ad);
    }

    /**
     * The view MainActivity passes to setContentView.
     */
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes from the XML are dropped, since no parent
        // generates its LayoutParams; the root must be a LinearLayout or the cast throws.
        return new ActivityMainBinding((LinearLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
