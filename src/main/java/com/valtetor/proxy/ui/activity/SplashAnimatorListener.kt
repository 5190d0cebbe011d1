/*
 * Finishes SplashActivity when its animation ends on its own; a cancel, or an outside write to
 * cancelled, stops that finish, and nothing here resets the flag.
 */
package com.valtetor.proxy.ui.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class SplashAnimatorListener(private val activity: SplashActivity) : AnimatorListenerAdapter() {
    var cancelled = false

    override fun onAnimationCancel(animation: Animator) {
        super.onAnimationCancel(animation)
        cancelled = true
    }

    override fun onAnimationEnd(animation: Animator) {
        if(!cancelled){
            activity.finish()
        }
    }
}
