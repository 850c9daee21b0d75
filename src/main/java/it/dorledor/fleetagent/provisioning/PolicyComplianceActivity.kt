/*
 * Shows a four-step setup progress screen during device-owner provisioning and closes it once a
 * policy arrives or setup is judged stuck. onCreate applies the provisioning admin extras, starts
 * the agent service, sets an OK result and builds one row per step. render derives every row, the
 * warning callout and the button from the agent preferences. While resumed, render reruns each
 * second through tick and on each preference change. complete ends the screen once, either from
 * the button or from a delayed auto-continue that any touch cancels.
 */
package it.dorledor.fleetagent.provisioning

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.PersistableBundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import it.dorledor.fleetagent.AdminReceiver
import it.dorledor.fleetagent.AgentPrefs
import it.dorledor.fleetagent.AgentService
import it.dorledor.fleetagent.EnrollmentInput
import it.dorledor.fleetagent.MainActivity
import it.dorledor.fleetagent.R
import it.dorledor.fleetagent.SyncError
import it.dorledor.fleetagent.ui.Motion
import it.dorledor.fleetagent.ui.Tone
import it.dorledor.fleetagent.ui.bindCallout
import it.dorledor.fleetagent.ui.dp
import it.dorledor.fleetagent.ui.goEdgeToEdge
import it.dorledor.fleetagent.ui.onBars

class PolicyComplianceActivity : Activity() {
    private lateinit var prefs: AgentPrefs
    private lateinit var continueButton: Button
    private lateinit var steps: List<View>
    /**
     * Wall-clock start of setup, restored from saved state so a rotation does not restart the 90 s
     * failure timeout.
     */
    private var startedAt = 0L
    /**
     * Guards complete so the button and the auto-continue cannot both finish the screen.
     */
    private var finished = false
    /**
     * Set by any touch-down; once true the pending auto-continue does nothing.
     */
    private var touched = false
    private var autoContinueScheduled = false

    /**
     * Renders and reposts itself every second on the button's handler until onPause removes it, so
     * the timeout can turn steps Failed even when no preference changes.
     */
    private val tick = object : Runnable {
        override fun run() {
            render()
            continueButton.postDelayed(this, 1_000)
        }
    }

    private val autoContinue = Runnable { if (!touched) complete() }

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.getParcelableExtra<PersistableBundle>(
            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
        AdminReceiver.applyProvisioningExtras(this, extras)
        AgentService.start(this)
        // The result is set this early so it is already OK whichever way the activity ends.
        setResult(RESULT_OK)
        prefs = AgentPrefs(this)
        startedAt = savedInstanceState?.getLong(STATE_STARTED_AT) ?: System.currentTimeMillis()
        setContentView(R.layout.activity_setup)
        goEdgeToEdge(true)
        val scroll = findViewById<View>(R.id.scroll)
        scroll.onBars { bars ->
            scroll.setPadding(bars.left, bars.top, bars.right, scroll.dp(24) + bars.bottom)
        }
        val org = prefs.organization?.takeIf { it.isNotBlank() }
        findViewById<TextView>(R.id.setup_body).text = if (org == null) getString(R.string.setup_body) else {
            val full = getString(R.string.setup_body_org, org)
            val span = SpannableStringBuilder(full)
            // Only the first occurrence of the organization name gets the medium typeface.
            val start = full.indexOf(org)
            span.setSpan(TypefaceSpan("sans-serif-medium"),
                start, start + org.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            span
        }
        // The connect label prefers the organization, then the server URL's host when not blank,
        // then generic text.
        val stepLabels = listOf(
            getString(R.string.setup_step_owner),
            org?.let { getString(R.string.setup_step_connect, it) }
                ?: EnrollmentInput.host(prefs.serverUrl).takeIf { it.isNotBlank() }
                    ?.let { getString(R.string.setup_step_connect, it) }
                ?: getString(R.string.setup_step_connect_generic),
            getString(R.string.setup_step_policy),
            getString(R.string.setup_step_apps),
        )
        val stepsLayout = findViewById<LinearLayout>(R.id.steps)
        steps = stepLabels.mapIndexed { index, label ->
            LayoutInflater.from(this).inflate(R.layout.item_setup_step, stepsLayout, false).apply {
                findViewById<TextView>(R.id.step_label).text = label
                // Every row after the first gets a 12 dp gap; inflating with the parent but
                // without attaching gives LinearLayout params, which the cast relies on.
                if (index > 0) {
                    (layoutParams as LinearLayout.LayoutParams).topMargin = stepsLayout.dp(12)
                }
                stepsLayout.addView(this)
            }
        }
        continueButton = findViewById(R.id.setup_continue)
        continueButton.setOnClickListener { complete() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(STATE_STARTED_AT, startedAt)
    }

    override fun onResume() {
        super.onResume()
        prefs.registerListener(listener)
        // Renders immediately and starts the one-second loop.
        tick.run()
    }

    override fun onPause() {
        prefs.unregisterListener(listener)
        continueButton.removeCallbacks(tick)
        // A paused or rotated screen does not complete; render schedules it again on resume.
        continueButton.removeCallbacks(autoContinue)
        autoContinueScheduled = false
        super.onPause()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_DOWN counts, anywhere on the screen, including a tap on the button, which
        // then completes directly.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) touched = true
        return super.dispatchTouchEvent(event)
    }

    private fun render() {
        val enrolled = prefs.deviceToken != null
        val active = prefs.policyHash != null
        val error = prefs.lastErrorKind?.let { SyncError.fromKey(it) }
        // Setup counts as failed on a fatal sync error or when no policy arrived in time.
        val stuck = !active && (
            (prefs.lastError != null && error in setOf(SyncError.Tls, SyncError.Enrollment, SyncError.Server))
                || System.currentTimeMillis() - startedAt > FAILURE_AFTER_MS)

        setStep(0, StepState.Done)
        // Connect is Done once a device token exists, otherwise Failed when stuck, else Running.
        setStep(1, if (enrolled) StepState.Done else if (stuck) StepState.Failed else StepState.Running)
        // Policy waits as Pending until enrollment, so a stuck setup before a token shows only the
        // connect step as Failed.
        setStep(2, when {
            active -> StepState.Done
            !enrolled -> StepState.Pending
            stuck -> StepState.Failed
            else -> StepState.Running
        })
        // The apps step never shows Done; once a policy is active it shows Background with its
        // detail text.
        setStep(3, if (active) StepState.Background else StepState.Pending)

        val callout = findViewById<View>(R.id.setup_callout)
        if (stuck) {
            callout.visibility = View.VISIBLE
            bindCallout(callout, Tone.Warning, R.drawable.ic_exclamation_triangle,
                getString(R.string.setup_fail_title), getString(R.string.setup_fail_body))
        } else {
            callout.visibility = View.GONE
        }

        // A stuck setup still lets the user leave, with the button relabeled to continue anyway.
        continueButton.isEnabled = active || stuck
        continueButton.setText(if (stuck) R.string.setup_continue_anyway else R.string.setup_continue)

        // Scheduled once per resume; complete() runs 1.5 s after a policy first shows, unless
        // the screen was touched.
        if (active && !autoContinueScheduled) {
            autoContinueScheduled = true
            continueButton.postDelayed(autoContinue, AUTO_CONTINUE_MS)
        }
    }

    private enum class StepState { Pending, Running, Done, Background, Failed }

    /**
     * Last state applied to each of the four rows; null means never drawn, so the first draw skips
     * the animation.
     */
    private val stepStates = arrayOfNulls<StepState>(4)

    private fun setStep(index: Int, state: StepState) {
        // An unchanged state returns early, so the per-second render does not restart fades.
        if (stepStates[index] == state) return
        val initial = stepStates[index] == null
        stepStates[index] = state
        val view = steps[index]
        val icon = view.findViewById<ImageView>(R.id.step_icon)
        val spinner = view.findViewById<View>(R.id.step_spinner)
        val label = view.findViewById<TextView>(R.id.step_label)
        val detail = view.findViewById<TextView>(R.id.step_detail)
        // Spinner and icon are mutually exclusive: Running shows only the spinner; Pending uses an
        // untinted pending drawable.
        val swap = {
            spinner.visibility = if (state == StepState.Running) View.VISIBLE else View.GONE
            icon.visibility = if (state == StepState.Running) View.GONE else View.VISIBLE
            val (res, color) = when (state) {
                StepState.Done -> R.drawable.ic_check_circle to getColor(R.color.success)
                StepState.Failed -> R.drawable.ic_exclamation_triangle to getColor(R.color.warning)
                StepState.Background -> R.drawable.ic_arrow_path to getColor(R.color.accent_control)
                else -> R.drawable.step_pending to null
            }
            icon.setImageResource(res)
            icon.imageTintList = color?.let { ColorStateList.valueOf(it) }
            label.setTextColor(getColor(if (state == StepState.Pending) R.color.text_tertiary else R.color.text_primary))
            detail.visibility = if (state == StepState.Background) View.VISIBLE else View.GONE
            detail.text = getString(R.string.setup_step_apps_detail)
        }
        // The fade runs on the icon's parent, so the icon and spinner fade together.
        val outgoing = icon.parent as View
        if (initial || !Motion.enabled()) {
            swap()
        } else {
            // Cancelling a running fade drops its end action, so only the newest state is swapped
            // in; each change fades out for 75 ms, swaps, and fades back in for 75 ms.
            outgoing.animate().cancel()
            outgoing.animate().alpha(0f).setDuration(75).setInterpolator(Motion.easeOut).withEndAction {
                swap()
                outgoing.animate().alpha(1f).setDuration(75).setInterpolator(Motion.easeOut).start()
            }.start()
        }
    }

    private fun complete() {
        if (finished) return
        finished = true
        // Removed so a pending auto-continue cannot fire after a manual completion.
        continueButton.removeCallbacks(autoContinue)
        setResult(RESULT_OK)
        // Under ACTION_ADMIN_POLICY_COMPLIANCE the result returns to the caller; for any other
        // action MainActivity is opened in a new task.
        if (intent.action != DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE) {
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        finish()
    }

    /**
     * Back does nothing, so the screen is left only through complete.
     */
    @Deprecated("Back is disabled during setup")
    override fun onBackPressed() {}

    companion object {
        private const val AUTO_CONTINUE_MS = 1_500L
        /**
         * No policy after 90 s counts as stuck.
         */
        private const val FAILURE_AFTER_MS = 90_000L
        private const val STATE_STARTED_AT = "started_at"
    }
}
