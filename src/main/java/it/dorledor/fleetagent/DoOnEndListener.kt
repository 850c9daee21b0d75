package it.dorledor.fleetagent

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class DoOnEndListener(private val block: () -> Unit) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) = block()
}
