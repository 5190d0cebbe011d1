/*
 * Handles DisconnectedTipsDialog's buttons. Mode ZERO just dismisses the dialog, and every other
 * mode dismisses it and then calls onConfirm.
 */
package dialog

import android.view.View

class DisconnectedTipsClickListener(val dialog: DisconnectedTipsDialog, val mode: Int) : View.OnClickListener {

    override fun onClick(view: View?) {
        when(mode) {
            ZERO -> {
                dialog.dismiss()
            }

            else -> {
                dialog.dismiss()
                dialog.onConfirm.invoke()
            }
        }
    }
}
