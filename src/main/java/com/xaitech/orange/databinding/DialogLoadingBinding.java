/*
 * Inflates the loading dialog's layout and keeps its root for the caller.
 */
package com.xaitech.orange.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.xaitech.orange.R;

/**
 * View binding of res/layout/dialog_loading.xml (its views have no ids, so only the root).
 */
public final class DialogLoadingBinding {

    private final LinearLayout rootView;

    private DialogLoadingBinding(LinearLayout rootView) {
        this.rootView = rootView;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogLoadingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching lets parent resolve the root's layout_
        // attributes; the view is added afterwards only when attachToParent is set, and a null
        // parent with true throws at addView.
        View root = inflater.inflate(R.layout.dialog_loading, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new DialogLoadingBinding((LinearLayout) root);
    }
}
