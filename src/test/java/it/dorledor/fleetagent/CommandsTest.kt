/*
 * Checks that commands queued on the server are run by the agent in one cycle and that a result is
 * posted back for each. run() starts a fresh FleetStub, enrolls with its code, queues the
 * commands, waits for one result line per command and returns the result bodies keyed by id. The
 * tests take ids as 1..n in queue order. Side effects are then read from Robolectric shadows and
 * from EventLog.
 */
package it.dorledor.fleetagent

import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.pm.PackageInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommandsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * use closes the server and stops the services when the block ends, even if the wait fails.
     */
    private fun run(vararg commands: String): Map<Int, JSONObject> = FleetStub().use { server ->
        AgentPrefs(context).configure(server.url, server.code, "Demo")
        server.queue(*commands)
        startService()
        awaitTrue { server.lines("command_results.jsonl").size == commands.size }
        // associate keeps the last body if an id repeats.
        server.lines("command_results.jsonl").map { JSONObject(it) }.associate { it.getInt("id") to it.getJSONObject("body") }
    }

    @Test
    fun ownerCommandsRunAndEachResultIsPosted() {
        // Owner-only commands such as wipe and reboot need the agent to be device owner.
        shadowOf(context.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(AdminReceiver.component(context))
        val pm = shadowOf(context.packageManager)
        // An installed package with a launcher activity gives run_app something to start, and
        // gives clear_app_data and uninstall_app a target.
        pm.installPackage(PackageInfo().apply { packageName = "com.example.cassa" })
        val main = addLauncherActivity("com.example.cassa")
        val results = run(
            """{"type":"sync"}""", """{"type":"retry_installs"}""",
            """{"type":"message","payload":{"message":"Chiusura alle 18"}}""",
            """{"type":"open_url","payload":{"url":"https://example.com/turni"}}""",
            """{"type":"run_app","payload":{"package":"com.example.cassa"}}""",
            """{"type":"clear_app_data","payload":{"package":"com.example.cassa"}}""",
            """{"type":"upload_logs"}""", """{"type":"lock","payload":{"message":"Bloccato"}}""",
            """{"type":"exit_kiosk","payload":{"minutes":999}}""", """{"type":"grant_permissions"}""",
            """{"type":"uninstall_app","payload":{"package":"com.example.cassa"}}""",
            """{"type":"reboot"}""", """{"type":"wipe"}""",
            """{"type":"delete_file","payload":{"path":"Download/none.pdf"}}""",
            """{"type":"run_app","payload":{}}""", """{"type":"format_disk"}""",
        )
        // The first 13 succeed; delete_file on a missing path, run_app with no package and the
        // unknown type format_disk fail.
        assertEquals((1..13).map { "succeeded" } + listOf("failed", "failed", "failed"),
            (1..16).map { results.getValue(it).getString("status") })
        assertTrue(results.getValue(16).toString().contains("format_disk"))
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notifications.any { it.extras.getCharSequence("android.text") == "Chiusura alle 18" })
        // nextStartedActivity yields null once drained, which ends the sequence.
        val started = generateSequence { shadowOf(context).nextStartedActivity }.toList()
        assertTrue(started.any { it.dataString == "https://example.com/turni" })
        assertTrue(started.any { it.component == main })
        assertTrue(AgentPrefs(context).isKioskPaused)
        // exit_kiosk asked for 999 minutes, but the logged pause is 240, so the request is capped.
        assertTrue(EventLog(context).recent(50).any { it.getString("message") == "Kiosk sospeso per 240 minuti" })
    }

    @Test
    fun ownerCommandsFailWhenTheAgentIsNotDeviceOwner() {
        // This test sets no device owner, so wipe must fail and name the missing role.
        val result = run("""{"type":"wipe"}""").getValue(1)
        assertEquals("failed", result.getString("status"))
        assertTrue(result.toString().contains("Device Owner"))
    }
}
