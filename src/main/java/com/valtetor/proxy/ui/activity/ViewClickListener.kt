package com.valtetor.proxy.ui.activity

import android.view.View
import com.valtetor.proxy.ui.weight.RatingBar
import dialog.AddTimeSuccessDialog
import dialog.DisconnectedResultDialog

/**
 * kind fixes the type target is cast to. A mismatched target throws ClassCastException on the
 * first click.
 */
class ViewClickListener(private val target: Any, private val kind: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) { 
            0 -> { val self = target as PolicyActivity;self.finish() }
            1 -> { val self = target as AddTimeSuccessDialog;self.dismiss() }
            2 -> { val self = target as DisconnectedResultDialog;self.dismiss() }
            else -> { val self = target as RatingBar;self.onStarClicked(v) }
        }
    }
}
