/*
 * Shows a non-cancelable dialog that starts a latency test as soon as it is created. onCreate
 * binds the title, tips and enter views, then clicks enter itself so SpeedTestClickListener starts
 * the request. The three views and testing are shared with SpeedTestClickListener and
 * SpeedTestRunnable, which update them on the main thread.
 */
package dialog

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.xaitech.orange.R

class SpeedTestDialog(val activity: Activity) : AlertDialog(activity){

    lateinit var tvTitle: TextView
    lateinit var tvTips: TextView
    lateinit var tvEnter: TextView
    var testing = false

    /** The views of this dialog's own layout are always there. */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_test_speed)
        setCancelable(false)

        tvTitle = findViewById(R.id.tv_title)
        tvTips = findViewById(R.id.tv_tips)
        findViewById<View>(R.id.tv_cancel).setOnClickListener(SpeedTestClickListener(this, 0))
        tvEnter = findViewById(R.id.tv_enter)
        tvEnter.setOnClickListener(SpeedTestClickListener(this, 1))
        // This must come after the views are assigned, because the listener writes to tvTitle,
        // tvTips and tvEnter right away.
        tvEnter.performClick()
    }

    override fun show() {
        if (activity.isFinishing) {
            return
        }
        super.show()
        window?.apply {
            setBackgroundDrawable(ColorDrawable())
            setGravity(Gravity.CENTER)
        }
    }
}
