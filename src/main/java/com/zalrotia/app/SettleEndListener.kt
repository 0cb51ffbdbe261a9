/*
 * Runs the given callback when an animator ends, which also happens after a cancel.
 */
package com.zalrotia.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class SettleEndListener internal constructor(private val onEnd: () -> Unit) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        onEnd()
    }
}
