package it.dorledor.fleetagent.ui

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import it.dorledor.fleetagent.R

/**
 * One sheet, two forms: a bottom sheet, or a modal centered in the window when the resource asks
 * for it. The same body view is placed in whichever form is used.
 */
class Sheet(private val root: FrameLayout) {

    /**
     * Inflated against root for its layout params but attached in init, so the lookups below
     * search the sheet itself.
     */
    private val view = LayoutInflater.from(root.context)
        .inflate(R.layout.view_sheet, root, false)
    private val scrim = view.findViewById<View>(R.id.sheet_scrim)
    private val panel = view.findViewById<LinearLayout>(R.id.sheet_panel)
    private val scroll = view.findViewById<ScrollView>(R.id.sheet_scroll)
    private val content = view.findViewById<FrameLayout>(R.id.sheet_content)

    /**
     * Read once, so the form stays fixed for the life of this instance.
     */
    private val centered = root.resources.getBoolean(R.bool.sheet_centered)

    /** Chiamato alla chiusura, poi azzerato. */
    var onDismiss: (() -> Unit)? = null

    var dismissable = true

    /** Corpo in attesa di entrare durante uno scambio. */
    private var incoming: View? = null
    private var swapping = false
    /** True while the exit animation runs, so a show or swap in that time takes the sheet back. */
    private var dismissing = false

    init {
        root.addView(view)
        scrim.setOnClickListener { if (dismissable) dismiss() }
        if (centered) {
            val maxWidth = root.resources.getDimensionPixelSize(R.dimen.sheet_max_width)
            panel.layoutParams = FrameLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
                topMargin = panel.dp(32)
                bottomMargin = panel.dp(32)
            }
            panel.setBackgroundResource(R.drawable.bg_sheet_centered)
            // Without the handle, the top padding keeps the body off the panel's edge.
            view.findViewById<View>(R.id.sheet_handle).visibility = View.GONE
            panel.setPadding(0, panel.dp(32), 0, 0)
        }
    }

    /**
     * Stays true through the exit animation, because GONE is set only when it ends.
     */
    val isShowing: Boolean get() = view.visibility == View.VISIBLE

    /**
     * The bottom sheet pads its scroll by the inset; the centered form raises its bottom margin
     * instead.
     */
    fun setBottomInset(inset: Int) {
        scroll.setPadding(
            scroll.paddingLeft, scroll.paddingTop, scroll.paddingRight,
            panel.dp(24) + if (centered) 0 else inset,
        )

        if (centered) {
            (panel.layoutParams as FrameLayout.LayoutParams).bottomMargin = panel.dp(32) + inset
            panel.requestLayout()
        }
    }

    fun show(body: View, dismissable: Boolean) {
        this.dismissable = dismissable
        // Drops any pending swap, so a fade still running finds nothing to attach.
        incoming = null
        swapping = false
        content.removeAllViews()
        content.addView(body)
        // When already visible, the body is replaced with no entry animation; a sheet still
        // closing comes back in.
        if (isShowing && !dismissing) return
        dismissing = false
        view.visibility = View.VISIBLE
        // A cancelled animator skips its end action, so an exit still running never reaches its
        // finish and the sheet stays up.
        scrim.animate().cancel()
        panel.animate().cancel()
        if (!Motion.enabled()) {
            scrim.alpha = 1f
            panel.alpha = 1f
            panel.translationY = 0f
            focusTitle()
            return
        }
        scrim.alpha = 0f
        scrim.animate().alpha(1f).setDuration(Motion.MEDIUM).setInterpolator(Motion.easeOut).start()
        if (centered) {
            panel.alpha = 0f
            panel.scaleX = 0.96f
            panel.scaleY = 0.96f
            panel.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(Motion.MEDIUM)
                .setInterpolator(Motion.easeOut).withLayer().withEndAction { focusTitle() }.start()
        } else {
            panel.alpha = 1f
            // Moved off screen before layout so the panel is not seen in place for a frame; once
            // laid out, its own height is the start offset.
            panel.translationY = root.height.toFloat()
            panel.post {
                panel.translationY = panel.height.toFloat()
                panel.animate().translationY(0f).setDuration(Motion.LONG).setInterpolator(Motion.drawer)
                    .withLayer().withEndAction { focusTitle() }.start()
            }
        }
    }

    /**
     * Swaps the body keeping the frame: the old body fades out before the new one comes in, so
     * the scrim never disappears between the two.
     */
    fun swap(body: View, dismissable: Boolean) {
        if (!isShowing || dismissing) {
            show(body, dismissable)
            return
        }
        this.dismissable = dismissable
        // A swap during a fade only replaces the pending body, and the fade's end attaches the
        // latest one, so rapid swaps show only the last.
        incoming = body
        if (swapping) return
        val outgoing = content.getChildAt(0)
        // With nothing to fade out, or motion off, the new body goes in at once.
        if (outgoing == null || !Motion.enabled()) {
            attachIncoming(animate = false)
            return
        }
        swapping = true
        outgoing.animate().cancel()
        outgoing.animate()
            .alpha(0f)
            .setDuration(120)
            .setInterpolator(Motion.easeOut)
            .withEndAction { attachIncoming(animate = true) }
            .start()
    }

    private fun attachIncoming(animate: Boolean) {
        // Reset even when there is nothing left to attach.
        swapping = false
        val next = incoming ?: return
        incoming = null
        content.removeAllViews()
        content.addView(next)
        if (animate) {
            next.alpha = 0f
            next.translationY = next.dpF(8f)
            next.animate().alpha(1f).translationY(0f).setDuration(Motion.MEDIUM)
                .setInterpolator(Motion.easeOut).start()
        }
        focusTitle()
    }

    private fun focusTitle() {
        content.findViewById<View>(R.id.sheet_title)?.sendAccessibilityEvent(
            android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED,
        )
    }

    fun dismiss() {
        if (!isShowing) return
        // A fade still running then attaches nothing.
        incoming = null
        swapping = false
        val finish = {
            dismissing = false
            view.visibility = View.GONE
            content.removeAllViews()
            onDismiss?.invoke()
            onDismiss = null
        }
        if (!Motion.enabled()) {
            finish()
            return
        }
        dismissing = true
        scrim.animate().cancel()
        panel.animate().cancel()
        scrim.animate().alpha(0f).setDuration(Motion.MEDIUM).setInterpolator(Motion.easeOut).start()
        val out = if (centered) {
            panel.animate().alpha(0f).scaleX(0.96f).scaleY(0.96f)
        } else {
            panel.animate().translationY(panel.height.toFloat())
        }
        out.setDuration(Motion.MEDIUM).setInterpolator(Motion.easeOut).withLayer()
            .withEndAction { finish() }.start()
    }

    /** Back while the sheet is showing is consumed by the sheet, which closes if dismissable. */
    fun onBack(): Boolean {
        // Returns false only when hidden; a sheet that cannot be dismissed still consumes back.
        if (!isShowing) return false
        if (dismissable) dismiss()
        return true
    }
}
