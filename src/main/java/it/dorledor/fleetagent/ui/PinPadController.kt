/*
 * Shows a fullscreen PIN overlay, builds its twelve-key grid, collects typed digits and checks
 * them with the supplied verify function when the user confirms. Screen keys and hardware keys
 * both go through digit, delete and submit, which update the buffer and redraw the dots and the
 * confirm key. Wrong PINs are counted through PinLockout, and the failure count and lock deadline
 * are stored in prefs, so a lockout outlasts closing the overlay. Each accepted input restarts a
 * 30-second inactivity timer that closes the overlay. open resets the state, and a close or a
 * right PIN hides it once, calling onClosed or onSuccess.
 */
package it.dorledor.fleetagent.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.animation.LinearInterpolator
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import it.dorledor.fleetagent.AgentPrefs
import it.dorledor.fleetagent.R
import it.dorledor.fleetagent.policy.PinLockout

/**
 * Controller del tastierino PIN fullscreen.
 *
 * Gestisce cifre, verifica tramite [verify], il rate-limit ([PinLockout]) e
 * l'auto-chiusura per inattività. Holder dell'overlay: [isOpen]/[open]/[close].
 */
class PinPadController(
    private val overlay: View,
    private val prefs: AgentPrefs,
    private val verify: (String) -> Boolean,
    private val onSuccess: () -> Unit,
    private val onClosed: () -> Unit,
) {
    private val context: Context = overlay.context
    private val dots = overlay.findViewById<LinearLayout>(R.id.pin_dots)
    private val message = overlay.findViewById<TextView>(R.id.pin_message)
    private val pad = overlay.findViewById<GridLayout>(R.id.pin_pad)
    /**
     * Holds all twelve key views so renderLock can disable and dim them together.
     */
    private val keys = ArrayList<View>()
    /**
     * Assigned by buildPad during init when the "ok" key is built. It is the same ImageView as
     * confirmIcon.
     */
    private lateinit var confirm: View
    private lateinit var confirmIcon: ImageView

    /**
     * Digits typed so far, between zero and MAX_DIGITS long.
     */
    private val entered = StringBuilder()
    /**
     * True during the success fade or the wrong-PIN feedback. While set, digit, delete and submit
     * ignore input.
     */
    private var busy = false
    /** Set from a close or a right PIN until the next open, so the overlay goes away only once. */
    private var closing = false
    /**
     * Posted on the overlay by touch. It closes the overlay after INACTIVITY_MS without input.
     */
    private val inactivity = Runnable { close() }
    /**
     * Reposted every second by renderLock while a lock is active, so the countdown text keeps
     * updating.
     */
    private val lockTick = Runnable { renderLock() }

    init {
        buildPad()
        overlay.findViewById<View>(R.id.pin_close).setOnClickListener { close() }
    }

    /**
     * Stays true during a close fade, because visibility changes only in the end action. The
     * closing flag covers that window.
     */
    val isOpen: Boolean get() = overlay.visibility == View.VISIBLE

    fun open() {
        entered.clear()
        busy = false
        closing = false
        message.text = ""
        // Cancels a fade left running by an earlier close and restores full alpha. Without this,
        // that fade's end action could hide the overlay just after it was reopened.
        overlay.animate().cancel()
        overlay.alpha = 1f
        overlay.visibility = View.VISIBLE
        renderDots(animateLast = false)
        // Applies any lock still stored in prefs. If the lock has ended, this re-enables the keys
        // and updates the confirm key.
        renderLock()
        touch()
        overlay.findViewById<View>(R.id.pin_title).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }

    fun close() {
        // Closing an already hidden or closing overlay, or one taking a right PIN, does nothing and
        // does not call onClosed.
        if (!isOpen || closing) return
        closing = true
        overlay.removeCallbacks(inactivity)
        overlay.removeCallbacks(lockTick)
        // Hides the overlay and notifies the caller. It runs after the fade, or at once when
        // Motion is disabled.
        val end = { overlay.visibility = View.GONE; onClosed() }
        if (Motion.enabled()) overlay.animate().alpha(0f).setDuration(Motion.SHORT)
            .setInterpolator(Motion.easeOut).withEndAction(end).start()
        else end()
    }

    /** Tastiera hardware: stesso comportamento del tastierino visibile. */
    fun onKey(event: KeyEvent): Boolean {
        // Only key-down events while the overlay is open are handled. Any other event returns
        // false so the caller can pass it on.
        if (!isOpen || event.action != KeyEvent.ACTION_DOWN) return false
        when (val code = event.keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> digit('0' + (code - KeyEvent.KEYCODE_0))
            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 ->
                digit('0' + (code - KeyEvent.KEYCODE_NUMPAD_0))
            KeyEvent.KEYCODE_DEL -> delete()
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> submit()
            KeyEvent.KEYCODE_BACK -> close()
            else -> return false
        }
        return true
    }

    private fun buildPad() {
        val keySize = context.resources.getDimensionPixelSize(R.dimen.pin_key)
        val gapH = context.resources.getDimensionPixelSize(R.dimen.pin_key_gap_h)
        val gapV = context.resources.getDimensionPixelSize(R.dimen.pin_key_gap_v)

        fun key(label: String, col: Int, row: Int) {
            val view: View = when (label) {
                "del" -> icon(R.drawable.ic_backspace, R.drawable.bg_pin_key_plain, R.color.text_secondary, R.string.pin_delete).apply {
                    setOnClickListener { delete() }
                    // A long press clears the whole entry. Returning true consumes the press, so
                    // the click handler does not also delete a digit.
                    setOnLongClickListener { entered.clear(); renderDots(animateLast = false); touch(); true }
                }
                "ok" -> icon(R.drawable.ic_check, R.drawable.bg_pin_key_confirm, R.color.on_primary, R.string.pin_confirm).apply {
                    confirm = this
                    confirmIcon = this
                    setOnClickListener { submit() }
                }
                else -> TextView(context).apply {
                    text = label
                    setTextAppearance(R.style.TextAppearance_Fleet_Pin)
                    includeFontPadding = false
                    gravity = Gravity.CENTER
                    setBackgroundResource(R.drawable.bg_pin_key)
                    isFocusable = true
                    // Each digit label is one character long, so label[0] is the digit itself.
                    setOnClickListener { digit(label[0]) }
                }
            }
            view.isHapticFeedbackEnabled = true
            // Gives haptic feedback only on enabled keys, so disabled keys stay silent. Returning
            // false lets the click and long-click listeners still run.
            view.setOnTouchListener { v, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN && v.isEnabled) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }
                false
            }
            view.layoutParams = GridLayout.LayoutParams(GridLayout.spec(row), GridLayout.spec(col)).apply {
                width = keySize; height = keySize
                // Margins go only between cells, so the grid is three key widths plus two
                // horizontal gaps wide.
                marginStart = if (col == 0) 0 else gapH
                topMargin = if (row == 0) 0 else gapV
            }
            keys.add(view)
            pad.addView(view)
        }

        // Maps each index to a cell with column i % 3 and row i / 3. For example, "0" at index 10
        // goes to column 1, row 3, between delete and confirm.
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "del", "0", "ok")
            .forEachIndexed { i, label -> key(label, col = i % 3, row = i / 3) }
    }

    private fun icon(iconRes: Int, bgRes: Int, tintRes: Int, descRes: Int) = ImageView(context).apply {
        setImageResource(iconRes)
        setBackgroundResource(bgRes)
        imageTintList = ColorStateList.valueOf(context.getColor(tintRes))
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        // Centers a 28dp icon inside the key. For example, a 200px key with 28dp equal to 84px
        // gives (200 - 84) / 2 = 58px padding on each side.
        val pad = (context.resources.getDimensionPixelSize(R.dimen.pin_key) - dp(28)) / 2
        setPadding(pad, pad, pad, pad)
        contentDescription = context.getString(descRes)
        isFocusable = true
    }

    private fun digit(c: Char) {
        // Blocked presses return before touch, so they do not extend the inactivity timer.
        if (busy || isLocked()) return
        touch()
        // Once the buffer is full, a press still restarts the timer but adds no digit.
        if (entered.length >= MAX_DIGITS) return
        // The first new digit removes a leftover wrong-PIN message.
        if (message.text.isNotEmpty()) message.text = ""
        entered.append(c)
        renderDots(animateLast = true)
    }

    private fun delete() {
        if (busy || isLocked()) return
        touch()
        if (entered.isNotEmpty()) entered.deleteCharAt(entered.length - 1)
        renderDots(animateLast = false)
    }

    private fun submit() {
        // Needs at least MIN_DIGITS digits. For example, Enter with three digits does nothing and
        // does not restart the timer.
        if (busy || isLocked() || entered.length < MIN_DIGITS) return
        touch()
        val pin = entered.toString()
        if (verify(pin)) {
            // Setting busy and closing blocks further input and makes close() a no-op. That way,
            // only onSuccess is called, not onClosed.
            busy = true
            closing = true
            prefs.kioskPinFailures = 0
            prefs.kioskPinLockUntil = 0L
            tintDots(R.color.success)
            // Shows the success tint for 150 ms before fading out.
            overlay.postDelayed({
                overlay.removeCallbacks(inactivity)
                val done = { overlay.visibility = View.GONE; busy = false; onSuccess() }
                if (Motion.enabled()) overlay.animate().alpha(0f).setDuration(Motion.SHORT)
                    .setInterpolator(Motion.easeOut).withEndAction(done).start()
                else done()
            }, 150)
        } else {
            val now = System.currentTimeMillis()
            // PinLockout works out the new failure count and lock deadline from the stored state.
            // Both are written back so they persist.
            val state = PinLockout.onFailure(PinLockout.State(prefs.kioskPinFailures, prefs.kioskPinLockUntil), now)
            prefs.kioskPinFailures = state.failures
            prefs.kioskPinLockUntil = state.lockUntil
            // REJECT feedback needs API level R or higher. Older devices use LONG_PRESS instead.
            overlay.performHapticFeedback(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT
                else HapticFeedbackConstants.LONG_PRESS,
            )
            busy = true
            tintDots(R.color.danger)
            // Runs after the feedback ends. It empties the entry, and its renderLock call applies
            // any lock that this failure started.
            val clear = { busy = false; entered.clear(); renderDots(animateLast = false); renderLock() }
            if (Motion.enabled()) {
                val dp = dpF(1f)
                // Shakes the dots by -12, 12, -8, 8, -4 and 0 dp over 240 ms. The clear is posted
                // at 260 ms, after the shake ends.
                ObjectAnimator.ofFloat(dots, View.TRANSLATION_X, 0f, -12 * dp, 12 * dp, -8 * dp, 8 * dp, -4 * dp, 0f).apply {
                    duration = 240
                    interpolator = LinearInterpolator()
                    start()
                }
                dots.postDelayed({ clear() }, 260)
            } else {
                dots.postDelayed({ clear() }, 600)
            }
            // Shows the remaining attempts only when this failure did not lock the pad. When it
            // did, renderLock in clear writes the countdown instead.
            if (!state.isLocked(now)) {
                message.text = context.getString(R.string.pin_wrong, state.remainingAttempts)
            }
        }
    }

    /**
     * Compares the wall clock with the stored deadline, so a deadline of 0 means not locked.
     */
    private fun isLocked(): Boolean = System.currentTimeMillis() < prefs.kioskPinLockUntil

    private fun renderLock() {
        // Removes any pending tick first, so repeated calls never stack more than one tick.
        overlay.removeCallbacks(lockTick)
        val remaining = prefs.kioskPinLockUntil - System.currentTimeMillis()
        val locked = remaining > 0
        keys.forEach { it.isEnabled = !locked; it.alpha = if (locked) 0.38f else 1f }
        dots.visibility = if (locked) View.INVISIBLE else View.VISIBLE
        if (locked) {
            message.text = context.getString(R.string.pin_locked, PinLockout.countdown(remaining))
            overlay.postDelayed(lockTick, 1_000)
        } else {
            // Clears the message only if it starts with the lock text formatted with an empty
            // countdown and trimmed. A wrong-PIN message is left in place.
            if (message.text.startsWith(context.getString(R.string.pin_locked, "").trim())) {
                message.text = ""
            }
            updateConfirm()
        }
    }

    private fun renderDots(animateLast: Boolean) {
        // Shows at least MIN_DIGITS dots. For example, 2 digits give 4 dots with 2 filled, and 6
        // digits give 6 dots, all filled.
        val slots = maxOf(MIN_DIGITS, entered.length)
        val dotSize = context.resources.getDimensionPixelSize(R.dimen.pin_dot)
        // Rebuilds the dots on every call, which also removes any color set by tintDots.
        dots.removeAllViews()
        repeat(slots) { i ->
            val filled = i < entered.length
            val dot = View(context).apply {
                setBackgroundResource(if (filled) R.drawable.dot_filled else R.drawable.dot_empty)
                layoutParams = LinearLayout.LayoutParams(dotSize, dotSize).apply {
                    marginStart = if (i == 0) 0 else dp(16)
                }
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO // l'annuncio è sul contenitore
            }
            dots.addView(dot)
            // Only the newest dot pops in, and only when a digit was just added.
            if (animateLast && i == entered.length - 1 && Motion.enabled()) {
                dot.scaleX = 0.6f; dot.scaleY = 0.6f
                dot.animate().scaleX(1f).scaleY(1f).setDuration(Motion.FAST).setInterpolator(Motion.easeOut).start()
            }
        }
        dots.contentDescription = context.getString(R.string.pin_dots_a11y, entered.length)
        updateConfirm()
    }

    /** Colora tutti i puntini con il colore dell'esito. */
    private fun tintDots(colorRes: Int) {
        for (i in 0 until dots.childCount) {
            val dot = dots.getChildAt(i)
            // Replaces each dot's background with a plain oval in the given color. It covers only
            // the dots currently shown.
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(context.getColor(colorRes))
            }
        }
    }

    private fun updateConfirm() {
        // The confirm key is enabled only with at least MIN_DIGITS digits and no active lock.
        val enabled = entered.length >= MIN_DIGITS && !isLocked()
        confirm.isEnabled = enabled
        confirmIcon.imageTintList = ColorStateList.valueOf(
            context.getColor(if (enabled) R.color.on_primary else R.color.text_disabled),
        )
    }

    private fun touch() {
        // Removes the pending timer before posting a new one, so only one inactivity close is ever
        // scheduled.
        overlay.removeCallbacks(inactivity)
        overlay.postDelayed(inactivity, INACTIVITY_MS)
    }

    private fun dp(value: Int): Int = overlay.dp(value)
    private fun dpF(value: Float): Float = overlay.dpF(value)

    companion object {
        private const val INACTIVITY_MS = 30_000L
        private const val MAX_DIGITS = 12
        private const val MIN_DIGITS = 4
    }
}
