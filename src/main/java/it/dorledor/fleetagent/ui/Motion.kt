package it.dorledor.fleetagent.ui

import android.animation.ValueAnimator
import android.view.animation.PathInterpolator

/**
 * Motion tokens: durations in milliseconds and explicit easing curves.
 */
object Motion {
    /**
     * Durations are in milliseconds, the unit Animator durations take.
     * ValueAnimator.areAnimatorsEnabled() is false when the system duration scale is zero.
     */
    const val FAST: Long = 100
    const val SHORT: Long = 150
    const val MEDIUM: Long = 200
    const val LONG: Long = 250

    /** `cubic-bezier(0.23, 1, 0.32, 1)`. */
    val easeOut: PathInterpolator = PathInterpolator(0.23f, 1f, 0.32f, 1f)

    /** `cubic-bezier(0.77, 0, 0.175, 1)`. */
    val easeInOut: PathInterpolator = PathInterpolator(0.77f, 0f, 0.175f, 1f)

    /** Drawer curve. `cubic-bezier(0.32, 0.72, 0, 1)` — NOT ease-out. */
    val drawer: PathInterpolator = PathInterpolator(0.32f, 0.72f, 0f, 1f)

    /** Whether the platform's animator duration scale lets animations run. */
    fun enabled(): Boolean = ValueAnimator.areAnimatorsEnabled()
}
