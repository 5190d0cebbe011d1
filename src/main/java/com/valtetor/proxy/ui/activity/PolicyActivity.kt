/*
 * Shows the policy layout and hands clicks on its back view to a ViewClickListener of kind 0.
 */
package com.valtetor.proxy.ui.activity

import android.os.Bundle
import android.view.View
import com.xaitech.orange.R

/**
 * The privacy policy text with a back view.
 */
class PolicyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)
        findViewById<View>(R.id.tv_back)!!.setOnClickListener(ViewClickListener(this, 0))
    }
}
