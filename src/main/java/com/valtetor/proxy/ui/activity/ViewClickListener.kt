/*
 * Routes a click to one of four actions picked by kind: finish a PolicyActivity, dismiss one of
 * two dialogs, or pass the clicked view to RatingBar; target must match the kind or the cast
 * throws.
 */
package com.valtetor.proxy.ui.activity

import android.view.View
import com.valtetor.proxy.ui.weight.RatingBar
import dialog.AddTimeSuccessDialog
import dialog.DisconnectedResultDialog

class ViewClickListener(private val target: Any, private val kind: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) { 
            0 -> { (target as PolicyActivity).finish() }
            1 -> { (target as AddTimeSuccessDialog).dismiss() }
            2 -> { (target as DisconnectedResultDialog).dismiss() }
            else -> { RatingBar.onStarClicked(target as RatingBar, v) }
        }
    }
}
