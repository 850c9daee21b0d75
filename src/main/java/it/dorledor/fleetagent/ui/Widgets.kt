package it.dorledor.fleetagent.ui

import android.content.res.ColorStateList
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import it.dorledor.fleetagent.R

/**
 * Bind a tinted status chip: chip background plus the on-container ink for
 * its text and icon.
 */
fun bindChip(chip: TextView, tone: Tone, icon: Int, label: CharSequence) {
    val ink = chip.context.getColor(tone.onContainer)
    chip.visibility = View.VISIBLE
    chip.text = label
    chip.setBackgroundResource(tone.chipBackground)
    chip.setTextColor(ink)
    // mutate() so the tint does not alter other users of the same drawable resource.
    val d = chip.context.getDrawable(icon)?.mutate()
    // Relative compound drawables need explicit bounds. The icon is always drawn as a 16 dp
    // square, whatever its intrinsic size.
    d?.setBounds(0, 0, chip.dp(16), chip.dp(16))
    d?.setTint(ink)
    chip.setCompoundDrawablesRelative(d, null, null, null)
}

/**
 * In-card notices, tinted by [tone].
 */
fun bindCallout(root: View, tone: Tone, icon: Int, title: CharSequence?, body: CharSequence, action: CharSequence? = null, onAction: (() -> Unit)? = null) {
    val ctx = root.context
    val ink = ctx.getColor(tone.onContainer)
    root.setBackgroundResource(tone.calloutBackground)
    root.findViewById<ImageView>(R.id.callout_icon).apply {
        setImageResource(icon)
        // The icon takes the solid colour, while the text takes the on-container ink.
        imageTintList = ColorStateList.valueOf(ctx.getColor(tone.solid))
    }
    root.findViewById<TextView>(R.id.callout_title).apply {
        isVisible = title != null; text = title; setTextColor(ink)
    }
    root.findViewById<TextView>(R.id.callout_body).apply {
        text = body; setTextColor(ink)
    }
    root.findViewById<TextView>(R.id.callout_action).apply {
        isVisible = action != null; text = action; setTextColor(ink)
        // The listener is set even without an action. With a null onAction, a tap does nothing.
        setOnClickListener { onAction?.invoke() }
    }
}

/**
 * Centre a leading-icon [Button]'s icon+label as a single block. A plain
 * `drawableStart` leaves them pinned to the padding; this recomputes the
 * horizontal padding from the real content width on layout so the group
 * centres for any label, never going below the original start padding.
 */
fun centerIcon(button: Button) {
    // Captured once, before any recentring, and used as the lower bound. Each call adds another
    // listener.
    val base = button.paddingStart
    button.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
        val b = v as Button
        // Without a leading icon, the padding is left untouched.
        val icon = b.compoundDrawablesRelative[0] ?: return@addOnLayoutChangeListener
        val content = b.paint.measureText(b.text.toString()) + icon.intrinsicWidth +
            b.compoundDrawablePadding
        // Example: width 300, text 120, icon 24, gap 8 gives content 152 and pad 74. When content
        // exceeds the width, pad falls back to base.
        val pad = ((b.width - content) / 2).toInt().coerceAtLeast(base)
        if (b.paddingStart != pad || b.paddingEnd != pad) {
            // Changing padding triggers another layout. The inequality check stops that loop, and
            // post defers the change out of the current layout pass.
            b.post { b.setPaddingRelative(pad, b.paddingTop, pad, b.paddingBottom) }
        }
    }
}
