/*
 * Shows short toasts through one reused Toast built on the application context. A new message
 * replaces the text of that shared toast instead of building another one.
 */
package com.valtetor.proxy.utils

import android.widget.Toast
import com.valtetor.proxy.App

class ToastUtil {
    companion object {
        private var toast: Toast? = null

        fun showToast(text: String?) {
            if (toast == null) {
                toast =
                    Toast.makeText(App.getApp(), "", Toast.LENGTH_LONG)
            }
            toast!!.setText(text)
            toast!!.setDuration(Toast.LENGTH_SHORT)
            toast!!.show()
        }
    }
}
