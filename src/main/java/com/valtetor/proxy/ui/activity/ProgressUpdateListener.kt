package com.valtetor.proxy.ui.activity

import android.animation.ValueAnimator

/**
 * Shows the connecting progress (0 to 95) as a percentage on the Go button.
 */
class ProgressUpdateListener(private val activity: MainActivity, private val kind: Int) :
    ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        activity.mBinding.tvGo.text = "${animation.animatedValue}%"
    }
}
