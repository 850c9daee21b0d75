/*
 * Runs AgentService end to end against a FleetStub server process, checking enrollment and
 * heartbeat timing, a refused enrollment code, location telemetry and report upload. Each test
 * calls server(), which records the stub so stop() can close it, then startService launches the
 * service. awaitTrue idles the main looper while the sync thread talks to the stub. Assertions
 * read the stub's JSONL and data files back.
 */
package it.dorledor.fleetagent

import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import it.dorledor.fleetagent.report.ReportQueue
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AgentServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = AgentPrefs(context)
    private var stub: FleetStub? = null

    /**
     * The stub accepts [code], but prefs always present "CODE-1234", so passing any other code
     * makes the server refuse the device.
     */
    private fun server(code: String = "CODE-1234") = FleetStub(code).also {
        stub = it
        prefs.configure(it.url, "CODE-1234", "Demo")
    }

    @After
    fun stop() {
        // Closing also destroys the started services and joins their sync threads, so no cycle
        // carries into the next test.
        stub?.close()
    }

    @Test
    fun enrollsAndHeartbeatsOnItsCadence() {
        val server = server()
        startService()
        // Waiting for syncing to drop as well means the whole cycle has ended before prefs are
        // read.
        awaitTrue { server.lines("heartbeats.jsonl").size == 1 && !AgentService.syncing }
        assertTrue(prefs.isEnrolled)
        assertEquals(300, prefs.heartbeatSeconds)
        // 200 s is under the 300 s cadence, so no second heartbeat may appear; the sleep gives the
        // worker thread time to post one if it did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200))
        Thread.sleep(500)
        assertEquals(1, server.lines("heartbeats.jsonl").size)
        // 100 more seconds make 300 in all, which is when the second heartbeat is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100))
        awaitTrue { server.lines("heartbeats.jsonl").size == 2 }
    }

    @Test
    fun rejectedCodeLeavesTheDeviceUnenrolled() {
        val server = server(code = "OTHER-CODE")
        startService()
        awaitTrue { prefs.lastErrorKind != null }
        // The error is stored as a key, and fromKey maps it back to the Enrollment kind.
        assertEquals(SyncError.Enrollment, SyncError.fromKey(prefs.lastErrorKind))
        assertNull(prefs.deviceToken)
        awaitTrue { server.log.contains("POST /api/v1/enroll -> 403") }
    }

    @Test
    fun locationReachesTheHeartbeatWhenThePolicyAsksForIt() {
        val server = server()
        // No interval is given, so LocationReporter falls back to 15 minutes between sends.
        prefs.policyJson = """{"settings":{"location_tracking":true}}"""
        val manager = shadowOf(context.getSystemService(LocationManager::class.java))
        // GPS is the only enabled provider with a last known location, so it is the newest one
        // LocationReporter can pick.
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.07; longitude = 7.69; accuracy = 12f; time = System.currentTimeMillis()
        })
        startService()
        awaitTrue { server.lines("heartbeats.jsonl").isNotEmpty() }
        val location = JSONObject(server.lines("heartbeats.jsonl")[0]).getJSONObject("telemetry").getJSONObject("location")
        // The 1e-6 tolerance absorbs rounding in the double's trip through JSON.
        assertEquals(45.07, location.getDouble("lat"), 1e-6)
        assertEquals(7.69, location.getDouble("lon"), 1e-6)
    }

    @Test
    fun queuedReportWithTwoAttachmentsArrivesAndLeavesTheQueue() {
        val server = server()
        val files = listOf("screen.png" to "png", "app.log" to "log").map { (name, body) ->
            File(context.cacheDir, name).apply { writeText(body) }
        }
        val queue = ReportQueue(context)
        queue.enqueue(JSONObject().put("message", "Lo schermo resta nero"), files.map(Uri::fromFile))
        startService()
        // The report counts as delivered only once it has left the queue and the server has
        // written its folder.
        awaitTrue { queue.pendingCount == 0 && server.file("reports/1").exists() }
        val received = server.file("reports/1").list()!!.sorted()
        // Attachments are stored with a 1-based prefix in enqueue order, beside fields.json; the
        // listing is sorted because File.list has no fixed order.
        assertEquals(listOf("1-screen.png", "2-app.log", "fields.json"), received)
        assertTrue(server.file("reports/1/fields.json").readText().contains("Lo schermo resta nero"))
    }
}
