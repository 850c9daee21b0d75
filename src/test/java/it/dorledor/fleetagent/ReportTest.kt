package it.dorledor.fleetagent

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import it.dorledor.fleetagent.report.ReportActivity
import it.dorledor.fleetagent.report.ReportQueue
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReportTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun reportIsCheckedQueuedAndDeliveredBySync() {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.cassa"; versionName = "2.1" })
        val prefs = AgentPrefs(context)
        prefs.policyJson = """{"apps":[{"package":"com.example.cassa","name":"Cassa","action":"install"}]}"""
        val open = { Robolectric.buildActivity(ReportActivity::class.java, ReportActivity.intent(context, "com.example.cassa")).setup().get() }
        val activity = open()
        assertEquals("Cassa", activity.findViewById<Spinner>(R.id.report_app).selectedItem.toString())

        activity.findViewById<TextView>(R.id.report_send).performClick()
        assertEquals(context.getString(R.string.report_empty), activity.findViewById<TextView>(R.id.snackbar_text).text)

        activity.findViewById<EditText>(R.id.report_message).setText("La cassa non stampa")
        activity.findViewById<TextView>(R.id.report_pick).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        val file = File(context.cacheDir, "scontrino.txt").apply { writeText("errore 42") }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        activity.findViewById<TextView>(R.id.report_send).performClick()
        awaitTrue { activity.isFinishing }
        assertEquals(context.resources.getQuantityString(R.plurals.report_pending, 1, 1),
            open().findViewById<TextView>(R.id.report_pending).text)

        FleetStub().use { server ->
            prefs.configure(server.url, server.code, "Demo")
            startService()
            awaitTrue { ReportQueue(context).pendingCount == 0 && server.file("reports/1/1-scontrino.txt").exists() }
            val fields = server.file("reports/1/fields.json").readText()
            assertTrue(fields.contains("La cassa non stampa") && fields.contains("com.example.cassa"))
            assertEquals(BuildConfig.VERSION_NAME,
                JSONObject(JSONObject(fields).getString("context")).getString("agent_version"))
        }
    }
}
