package it.dorledor.fleetagent

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import it.dorledor.fleetagent.provisioning.PolicyComplianceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun messageOpensFromCommandIntent() {
        val intent = MessageActivity.intent(context, "Riavviare entro sera", System.currentTimeMillis(), 7)
        val activity = Robolectric.buildActivity(MessageActivity::class.java, intent).setup().get()
        assertEquals("Riavviare entro sera", activity.findViewById<TextView>(R.id.message_text).text.toString())
    }

    @Test
    fun qrScanOpensFromOnboardingAndTellsWhenCameraIsDenied() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.method_camera).performClick()
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        val controller = Robolectric.buildActivity(QrScanActivity::class.java, intent).setup()
        val scan = controller.get()
        assertTrue(scan.findViewById<View>(R.id.scan_preview).isShown)
        val request = shadowOf(scan).lastRequestedPermission
        scan.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(context.getString(R.string.scan_permission_denied), scan.findViewById<TextView>(R.id.scan_hint).text)
        // The dialog closing resumes the screen, which does not ask again.
        controller.pause().resume()
        assertSame(request, shadowOf(scan).lastRequestedPermission)
    }

    @Test
    fun complianceShowsStepsAndFinishesOnceThePolicyArrives() {
        val intent = Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
            .setClass(context, PolicyComplianceActivity::class.java)
        val controller = Robolectric.buildActivity(PolicyComplianceActivity::class.java, intent).setup()
        val activity = controller.get()
        assertEquals(4, activity.findViewById<ViewGroup>(R.id.steps).childCount)
        assertFalse(activity.findViewById<View>(R.id.setup_continue).isEnabled)
        assertTrue(shadowOf(context).nextStartedService.component!!.className.endsWith("AgentService"))
        AgentPrefs(context).run { deviceToken = "t"; policyHash = "h" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
