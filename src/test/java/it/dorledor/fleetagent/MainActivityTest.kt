/*
 * Tests MainActivity's onboarding sheet and dashboard against a FleetStub. The first test covers
 * manual entry checks, a scanned QR link with a refused code, and an enroll link that succeeds.
 * The second covers the enrolled dashboard and the sync button. Robolectric does not run services
 * the activity starts, so the test takes the intent from nextStartedService and delivers it
 * through the ServiceController from startService with a new startId.
 */
package it.dorledor.fleetagent

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = AgentPrefs(context)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun manualEntryIsCheckedARefusedScannedCodeFailsAndTheLinkEnrollsAtOnce() = FleetStub().use { server ->
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // With no enrollment the onboarding view shows.
        assertTrue(main.findViewById<View>(R.id.onboarding).isShown)
        main.findViewById<View>(R.id.method_manual).performClick()
        // Confirming with an empty server field puts error_server_empty under that field.
        main.findViewById<View>(R.id.sheet_primary).performClick()
        val serverField = main.findViewById<View>(R.id.sheet_field_server)
        assertEquals(context.getString(R.string.error_server_empty), serverField.findViewById<TextView>(R.id.field_support).text)
        // Reopened while it closes, the sheet stays up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        main.findViewById<View>(R.id.sheet_secondary).performClick()
        main.findViewById<View>(R.id.method_manual).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(main.findViewById<View>(R.id.sheet_field_server).isShown)

        // A scanned code that the server refuses.
        main.findViewById<View>(R.id.method_camera).performClick()
        // The server URL is URI-encoded so it survives as a query parameter.
        val link = { code: String -> "fleetagent://enroll?server=${Uri.encode(server.url)}&token=$code&org=Demo" }
        // Answers the scanner's request as if it read a link with CODE-0000, which the server,
        // expecting CODE-1234, refuses.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(QrScanActivity.EXTRA_CONTENTS, link("CODE-0000")))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The confirm text names the org and only the host of the server URL, without the port.
        assertEquals(context.getString(R.string.sheet_confirm_body_org, "Demo", "127.0.0.1"), main.text(R.id.sheet_body))
        main.findViewById<View>(R.id.sheet_primary).performClick()
        // Confirming starts AgentService; startService then runs it, and the failed enrollment
        // turns the sheet to its failure state.
        assertTrue(shadowOf(context).nextStartedService.component!!.className.endsWith("AgentService"))
        val service = startService()
        awaitTrue { main.text(R.id.sheet_title) == context.getString(R.string.sheet_failure_title) }

        // The emailed link opens this screen, and its right code enrolls at once, not at the next cycle.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link(server.code)))
        assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        controller.newIntent(view)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        main.findViewById<View>(R.id.sheet_primary).performClick()
        // startId 2 delivers the activity's start intent to the running service.
        service.withIntent(shadowOf(context).nextStartedService).startCommand(0, 2)
        // The short timeout requires enrollment on this command rather than on a later cycle.
        awaitTrue(timeoutMs = 5_000) { main.text(R.id.sheet_title) == context.getString(R.string.sheet_success_title) }
        assertTrue(main.findViewById<View>(R.id.dashboard).isShown)
        assertTrue(prefs.isEnrolled && server.log.contains("POST /api/v1/enroll -> 200"))
    }

    @Test
    fun dashboardShowsTheDeviceItsAppsAndEventsAndSyncNowRunsAForcedCycle() = FleetStub().use { server ->
        val pm = shadowOf(context.packageManager)
        // maps is installed at version 3 and mail at 1; the policy wants maps 3 and mail 2.
        pm.installPackage(PackageInfo().apply { packageName = "com.example.maps"; versionName = "3.0"; longVersionCode = 3 })
        pm.installPackage(PackageInfo().apply { packageName = "com.example.mail"; versionName = "1.0"; longVersionCode = 1 })
        server.file("policy.json").writeText("""{"settings":{"update_network":"wifi"},"apps":[
            {"package":"com.example.maps","action":"install","release":{"version_code":3,"version_name":"3.0"}},
            {"package":"com.example.mail","action":"install","release":{"version_code":2,"version_name":"2.0"}}]}""")
        prefs.configure(server.url, server.code, "Demo")
        val service = startService()
        // A stored policy hash shows the policy was fetched; syncing false shows the cycle ended.
        awaitTrue { prefs.policyHash != null && !AgentService.syncing }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(prefs.deviceName, main.text(R.id.top_bar_title))
        assertEquals(context.getString(R.string.status_online_title), main.text(R.id.status_title))
        // The first key-value row holds the organization name.
        assertEquals("Demo", main.findViewById<View>(R.id.kv_list).let { (it as ViewGroup).getChildAt(0) }
            .findViewById<TextView>(R.id.kv_value).text)
        val event = main.findViewById<ViewGroup>(R.id.events_card).getChildAt(0)
        // The newest event has just happened, so it is labelled time_now.
        assertEquals(context.getString(R.string.time_now), event.findViewById<TextView>(R.id.event_time).text)
        val apps = main.findViewById<ViewGroup>(R.id.apps_card)
        // maps matches its release and gets the ok chip; mail 1 is below 2 and gets the update
        // chip, rows in policy order.
        assertEquals(listOf(R.string.chip_app_ok, R.string.chip_app_update).map(context::getString),
            (0 until apps.childCount).map { apps.getChildAt(it).findViewById<TextView>(R.id.row_chip).text.toString() })

        // A forced cycle asks for a prompt follow-up, so one tap gives two heartbeats.
        val before = server.lines("heartbeats.jsonl").size
        // The button starts the service for a forced cycle, delivered below with startId 2.
        main.findViewById<View>(R.id.sync_button).performClick()
        service.withIntent(shadowOf(context).nextStartedService).startCommand(0, 2)
        awaitTrue { server.lines("heartbeats.jsonl").size == before + 2 }
    }
}
