package it.dorledor.fleetagent.ui

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import it.dorledor.fleetagent.R

// Shared snackbar for the transient status line: one view, one timing rule.
// The owner passes the bottom bar height through setBottomInset so the
// banner sits above it.
class Snackbar(private val root: FrameLayout) {

    private val view: View = LayoutInflater.from(root.context)
        .inflate(R.layout.view_snackbar, root, false)
    private val text: TextView = view.findViewById(R.id.snackbar_text)
    private val action: Button = view.findViewById(R.id.snackbar_action)
    /**
     * One Runnable instance, so removeCallbacks can cancel exactly the hide that was posted.
     */
    private val hide = Runnable { hide() }

    init {
        // Tablet only: cap the width and centre the banner at the bottom.
        // On a phone the intrinsic width is left alone.
        val maxWidth = root.resources.getDimensionPixelSize(R.dimen.snackbar_max_width)
        if (root.resources.getBoolean(R.bool.is_tablet)) {
            // Inflating with root as parent gives the view FrameLayout params even though it is
            // not attached yet. setBottomInset relies on the same cast.
            view.layoutParams = (view.layoutParams as FrameLayout.LayoutParams).apply {
                width = maxWidth
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            }
        }
        // Added once here. show and hide only toggle visibility, so the view stays a child of
        // root.
        root.addView(view)
    }

    /** Keep the banner above a bottom bar of that height (0 = none yet). */
    fun setBottomInset(inset: Int) {
        val lp = view.layoutParams as FrameLayout.LayoutParams
        // A 16 dp gap plus the bar. With an inset of 0, only the 16 dp gap remains.
        lp.bottomMargin = view.dp(16) + inset
        view.requestLayout()
    }

    /**
     * @param actionLabel when non-null together with [onAction] the bar stays
     * up longer (6 s against 4 s) and gets a button.
     */
    fun show(
        message: CharSequence,
        actionLabel: CharSequence? = null,
        onAction: (() -> Unit)? = null,
    ) {
        // Cancel a pending hide and any in-flight slide before touching
        // state, so an earlier delayed hide can't cut the new message short.
        view.removeCallbacks(hide)
        view.animate().cancel()
        text.text = message
        if (actionLabel != null && onAction != null) {
            action.text = actionLabel
            action.isVisible = true
            // The listener is replaced on every show, so the button runs only the latest onAction
            // and then hides.
            action.setOnClickListener {
                onAction()
                hide()
            }
        } else {
            action.isGone = true
        }
        // Keeps the banner above siblings added to root after it.
        view.bringToFront()
        view.isVisible = true
        // 200 ms in, 150 ms out, both with the ease-out curve; without
        // motion the bar just appears.
        if (Motion.enabled()) {
            view.alpha = 0f
            view.translationY = view.dpF(16f) // rise into place from below
            view.animate().alpha(1f).translationY(0f).setDuration(Motion.MEDIUM)
                .setInterpolator(Motion.easeOut)
                .start()
        } else {
            view.alpha = 1f
            view.translationY = 0f
        }
        // Read after the button's visibility is set: 6 s with an action, 4 s without.
        view.postDelayed(hide, if (action.isVisible) 6_000L else 4_000L)
    }

    fun hide() {
        // Also reached from the button and from the posted runnable. Dropping the pending hide
        // here stops it firing later.
        view.removeCallbacks(hide)
        // Already gone, so a second call does nothing.
        if (!view.isVisible) return
        if (!Motion.enabled()) {
            view.isGone = true
            return
        }
        // If show() runs mid-slide, its cancel() stops this animator and the end action is not
        // run, so the new message stays visible.
        view.animate().alpha(0f).translationY(view.dpF(16f)) // sink away below
            .setDuration(Motion.SHORT).setInterpolator(Motion.easeOut)
            .withEndAction { view.isGone = true }
            .start()
    }
}
