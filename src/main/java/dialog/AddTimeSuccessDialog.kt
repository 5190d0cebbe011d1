/*
 * Shows a centered dialog saying that addTime was added, with the number formatted into the
 * add_time_success_tips string. Its back view gets a ViewClickListener with mode 1.
 */
package dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.valtetor.proxy.ui.activity.ViewClickListener
import com.xaitech.orange.R

class AddTimeSuccessDialog(context: Context, val addTime: Int) : AlertDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_add_time)

        val tvTips = findViewById<TextView>(R.id.tv_tips)!!
        tvTips.text = context.resources.getString(R.string.add_time_success_tips, addTime)

        findViewById<View>(R.id.tv_back)!!.setOnClickListener(ViewClickListener(this, 1))
    }

    override fun show() {
        super.show()
        window?.apply {
            // A ColorDrawable built with no color is transparent, so it replaces the default
            // dialog background and only the layout's own shapes show.
            setBackgroundDrawable(ColorDrawable())
            setGravity(Gravity.CENTER)
        }
    }
}
