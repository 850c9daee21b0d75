/*
 * Feeds InstallResultReceiver the broadcasts the package installer would send for one app version,
 * then checks local prefs, the confirm notification and the statuses reported to the server. The
 * steps run in order: user action pending, storage failure, success. Before each step the version
 * is marked as installing, and the notification id is the package name's hashCode.
 */
package it.dorledor.fleetagent

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import it.dorledor.fleetagent.apps.AppInstaller
import it.dorledor.fleetagent.apps.InstallResultReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun installOutcomesReachTheServerAndThePrompt() = FleetStub().use { server ->
        val prefs = AgentPrefs(context)
        prefs.configure(server.url, server.code, "Demo")
        startService()
        // A finished cycle means the agent is enrolled before any outcome is reported.
        awaitTrue { prefs.lastSyncAt > 0 }
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        fun result(status: Int, message: String? = null, confirm: Intent? = null) {
            // The key joins package and version code, matching the extras sent below.
            prefs.markInstalling("com.example.cassa:5")
            context.sendBroadcast(Intent(context, InstallResultReceiver::class.java)
                .putExtra(AppInstaller.EXTRA_PACKAGE, "com.example.cassa").putExtra(AppInstaller.EXTRA_VERSION_CODE, 5L)
                .putExtra(AppInstaller.EXTRA_OPERATION, "install").putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message).putExtra(Intent.EXTRA_INTENT, confirm))
            // Idling delivers the broadcast before the assertions run.
            shadowOf(Looper.getMainLooper()).idle()
        }
        result(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm = Intent("android.content.pm.action.CONFIRM_INSTALL"))
        // Pending user action posts a prompt and starts the confirm intent carried in
        // EXTRA_INTENT.
        assertNotNull(notifications.getNotification("com.example.cassa".hashCode()))
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(context).nextStartedActivity.action)
        result(PackageInstaller.STATUS_FAILURE_STORAGE, message = "Spazio insufficiente")
        // A failure counts one attempt and removes the prompt.
        assertEquals(1, prefs.failedAttempts("com.example.cassa:5"))
        assertNull(notifications.getNotification("com.example.cassa".hashCode()))
        result(PackageInstaller.STATUS_SUCCESS)
        // Success resets the failure count and clears the installing mark.
        assertEquals(0, prefs.failedAttempts("com.example.cassa:5"))
        assertFalse(prefs.isInstalling("com.example.cassa:5"))
        awaitTrue { server.lines("apps_status.jsonl").size == 3 }
        // The order of arrival is not asserted, so the statuses are sorted before comparing.
        val reported = server.lines("apps_status.jsonl").map { JSONObject(it) }.sortedBy { it.getString("status") }
        assertEquals(listOf("awaiting_user", "failed", "installed"), reported.map { it.getString("status") })
        assertEquals("Spazio insufficiente", reported[1].getString("error"))
    }
}
