/*
 * Tests the kiosk LauncherActivity and the PinLockout arithmetic. launcher() registers a launcher
 * activity for each package, writes a policy with kiosk_mode "launcher", PIN 2468 and an install
 * entry per package, and builds the activity. The UI tests cover tiles, the clock and tapping; the
 * PIN flow covers countdown, lock and unlock. The last test checks backoff values directly without
 * an activity.
 */
package it.dorledor.fleetagent

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import it.dorledor.fleetagent.launcher.LauncherActivity
import it.dorledor.fleetagent.policy.PinLockout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.DateFormatSymbols
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = AgentPrefs(context)

    private fun launcher(vararg packages: String): LauncherActivity {
        // The launcher activity lets each tile resolve a launch intent; the JSON entry puts the
        // package in the policy's apps.
        val apps = packages.joinToString(",") { pkg ->
            addLauncherActivity(pkg)
            """{"package":"$pkg","action":"install"}"""
        }
        prefs.policyJson = """{"settings":{"kiosk_mode":"launcher","kiosk_pin":"2468"},"apps":[$apps]}"""
        val intent = Intent(context, LauncherActivity::class.java).putExtra("mode", "launcher")
        return Robolectric.buildActivity(LauncherActivity::class.java, intent).setup().get()
    }

    @Test
    fun showsATileForEachAllowedAppAndTapStartsIt() {
        // Forces the 12-hour clock setting.
        Settings.System.putString(context.contentResolver, Settings.System.TIME_12_24, "12")
        val activity = launcher("com.example.cassa", "com.example.magazzino")
        // On a 12-hour device the clock tells morning from evening.
        val clock = activity.findViewById<TextView>(R.id.clock).text.toString()
        assertTrue(DateFormatSymbols(Locale.ITALIAN).amPmStrings.any { clock.endsWith(it) })
        val grid = activity.findViewById<ViewGroup>(R.id.grid)
        assertEquals(2, grid.childCount)
        // Tiles follow the policy order, so the second tile is com.example.magazzino.
        grid.getChildAt(1).performClick()
        assertEquals("com.example.magazzino", shadowOf(activity).nextStartedActivity.`package`)
        assertEquals("com.example.magazzino", prefs.lastLaunchedPackage)
    }

    @Test
    fun wrongPinsCountDownThenLockAndTheRightPinPausesTheKiosk() {
        val activity = launcher("com.example.cassa")
        val message = activity.findViewById<TextView>(R.id.pin_message)
        // Each digit becomes KEYCODE_0 plus its value, then ENTER submits; only ACTION_DOWN events
        // are sent.
        fun enter(pin: String) {
            (pin.map { KeyEvent.KEYCODE_0 + (it - '0') } + KeyEvent.KEYCODE_ENTER)
                .forEach { activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it)) }
        }
        // A long press on the header opens PIN entry.
        activity.findViewById<android.view.View>(R.id.header).performLongClick()
        enter("1111")
        // One failure out of MAX_ATTEMPTS 5 leaves 4.
        assertEquals(context.getString(R.string.pin_wrong, 4), message.text.toString())
        // Four more failures make 5, which starts a 30 s lock whose countdown begins with "0:".
        repeat(4) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            enter("1111")
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(message.text.startsWith(context.getString(R.string.pin_locked, "0:")))
        enter("2468")
        // Even the right PIN is refused while the lock holds.
        assertTrue(!prefs.isKioskPaused)
        // isLocked is now < lockUntil, so setting lockUntil to the current time ends the lock.
        prefs.kioskPinLockUntil = System.currentTimeMillis() // the lock has run out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        enter("2468")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(prefs.isKioskPaused)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun eachFailureAfterTheLimitDoublesTheLockUpToAnHour() {
        var state = PinLockout.State(0, 0)
        // At time 0 the lock is 30,000 shl (failures − 5): failures 5, 6 and 7 give 30 s, 60 s and
        // 120 s. At 12 failures 30,000 shl 7 is 3,840,000, capped to 3,600,000; the shift stops at
        // 7, so 14 stays capped.
        val locks = (1..14).map { state = PinLockout.onFailure(state, 0); state.lockUntil }
        assertEquals(listOf(0L, 0L, 0L, 0L, 30_000L, 60_000L, 120_000L), locks.take(7))
        assertEquals(3_600_000L, locks.last())
        // remainingAttempts clamps 5 − 14 to 0.
        assertEquals(0, state.remainingAttempts)
        // (61,001 + 999) / 1000 = 62 s, shown as "1:02".
        assertEquals("1:02", PinLockout.countdown(61_001))
    }
}
