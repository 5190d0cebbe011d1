/*
 * Shows a centered, non-cancelable dialog with a duration formatted into the add_time_tips text.
 * Its back button only closes it, and its add-time button closes it and runs onConfirm, both
 * through ConnectResultClickListener. updateCountDown rewrites the same text later with a new
 * remaining time.
 */
package dialog

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.valtetor.proxy.utils.TimeFormatter
import com.xaitech.orange.R

class ConnectResultDialog(val activity: Activity,
                          val duration: Long,
                          val onConfirm: () -> Unit)
                            : AlertDialog(activity) {

    /**
     * Assigned in onCreate. updateCountDown checks isInitialized, so a call made before the dialog
     * was first shown is ignored instead of throwing.
     */
    lateinit var tvTips: TextView

    /** The views of this dialog's own layout are always there. */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_connect_result)
        // The back key cannot close it, so the two buttons are the only way out.
        setCancelable(false)

        tvTips = findViewById(R.id.tv_tips)
        tvTips.text = context.resources.getString(R.string.add_time_tips, TimeFormatter.formatDuration(duration))
        findViewById<View>(R.id.tv_back).setOnClickListener(ConnectResultClickListener(this, 0))
        findViewById<View>(R.id.tv_add_time).setOnClickListener(ConnectResultClickListener(this, 1))
    }

    /**
     * Shows the remaining time of the running countdown, once the dialog has its views.
     */
    fun updateCountDown(remain: Long) {
        if (::tvTips.isInitialized) {
            tvTips.text = context.resources.getString(R.string.add_time_tips, TimeFormatter.formatDuration(remain))
        }
    }

    override fun show() {
        // Showing a dialog over a finishing or destroyed activity fails with a bad window token,
        // so show quietly does nothing in that case.
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        super.show()
        window?.apply {
            setBackgroundDrawable(ColorDrawable())
            setGravity(Gravity.CENTER)
        }
    }
}
