package com.valtetor.proxy.ui.activity

import android.content.DialogInterface

/**
 * Forgets the disconnect result dialog of the main screen once it is closed.
 */
class ResultDialogDismissListener(private val activity: MainActivity, private val kind: Int) :
    DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface?) {
        activity.resultDialog = null
    }
}
