/*
 * Shows a centered confirmation dialog. Its back button only closes it, and its enter button
 * closes it and then runs onConfirm, both through DisconnectedTipsClickListener.
 */
package dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.app.AlertDialog
import com.xaitech.orange.R

class DisconnectedTipsDialog(context: Context?, val onConfirm: () -> Unit) : AlertDialog(context) {

    /** The views of this dialog's own layout are always there. */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike the other dialogs, this one stays cancelable, so the back key also closes it
        // without calling onConfirm.
        setContentView(R.layout.dialog_disconnected_tips)
        findViewById<View>(R.id.tv_back).setOnClickListener(DisconnectedTipsClickListener(this, 0))
        findViewById<View>(R.id.tv_enter).setOnClickListener(DisconnectedTipsClickListener(this, 1))
    }

    override fun show() {
        super.show()
        window?.apply {
            setBackgroundDrawable(ColorDrawable())
            setGravity(Gravity.CENTER)
        }
    }
}
