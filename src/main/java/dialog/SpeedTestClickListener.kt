/*
 * Handles SpeedTestDialog's buttons. Mode ZERO dismisses the dialog, and any other mode starts one
 * speed test on a new thread. The testing flag is set here and cleared by SpeedTestRunnable on
 * failure, and it blocks a second run while one is in progress.
 */
package dialog

import android.view.View
import com.xaitech.orange.R

class SpeedTestClickListener(val dialog: SpeedTestDialog, val mode: Int) : View.OnClickListener {

    override fun onClick(view: View?) {
        when(mode) {
            ZERO -> {
                dialog.dismiss()
            }

            else -> {
                if (dialog.testing) {
                    return
                }
                dialog.testing = true
                dialog.tvTitle.setText(R.string.testing)
                dialog.tvTips.setText(R.string.testing_tips)
                dialog.tvEnter.setText(R.string.testing)
                Thread(SpeedTestRunnable(dialog, ZERO)).start()
            }
        }
    }
}
