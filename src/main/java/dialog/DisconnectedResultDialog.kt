/*
 * Shows a centered dialog after a disconnect with the flag and name of the region in config. The
 * flag resource id comes from RegionFlagUtil by region code, and the back view gets a
 * ViewClickListener with mode 2.
 */
package dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valtetor.proxy.bean.V2rayConfig
import com.valtetor.proxy.ui.activity.ViewClickListener
import com.valtetor.proxy.utils.RegionFlagUtil
import com.xaitech.orange.R

class DisconnectedResultDialog(context: Context, val config: V2rayConfig) : AlertDialog(context) {

    /** The views of this dialog's own layout are always there. */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_disconnected_result)

        // The views are looked up only after setContentView, because the findViewById override
        // asserts non-null and would throw before the layout is set.
        findViewById<ImageView>(R.id.iv_region).setImageResource(RegionFlagUtil.getRegionFlagId(context, config.regionCode))
        findViewById<TextView>(R.id.tv_region).text = config.regionName
        findViewById<View>(R.id.tv_back).setOnClickListener(ViewClickListener(this, 2))
    }

    override fun show() {
        super.show()
        window?.apply {
            setBackgroundDrawable(ColorDrawable())
            setGravity(Gravity.CENTER)
        }
    }
}
