package it.dorledor.fleetagent

import android.app.Activity
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import android.os.PersistableBundle
import it.dorledor.fleetagent.provisioning.ProvisioningModeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The system's calls into the agent: boot, the watchdog job, provisioning and the admin callbacks. */
@RunWith(RobolectricTestRunner::class)
class SystemTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = AgentPrefs(context)
    private val system = shadowOf(context)

    private fun broadcast(action: String) {
        context.sendBroadcast(Intent(action).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun stop() = stopServices()

    @Test
    fun bootRestartsTheServiceAndRelaunchesRunAtBootApps() {
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertNull(system.nextStartedService)

        val main = addLauncherActivity("com.example.cassa")
        prefs.configure("http://127.0.0.1:1", "CODE-1234", null)
        prefs.policyJson = """{"apps":[{"package":"com.example.cassa","run_at_boot":true},
            {"package":"com.example.magazzino","run_at_boot":true}]}"""
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(AgentService::class.java.name, system.nextStartedService.component!!.className)
        assertEquals(main, system.nextStartedActivity.component)
        assertNull(system.nextStartedActivity)

        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)
        assertEquals(AgentService::class.java.name, system.nextStartedService.component!!.className)
        assertNull(system.nextStartedActivity)
    }

    @Test
    fun watchdogIsScheduledByTheServiceAndRestartsIt() {
        prefs.configure("http://127.0.0.1:1", "CODE-1234", null)
        startService()
        assertNotNull(context.getSystemService(JobScheduler::class.java).getPendingJob(42))
        system.clearStartedServices()
        Robolectric.buildService(WatchdogJob::class.java).create().get().onStartJob(null)
        assertEquals(AgentService::class.java.name, system.nextStartedService.component!!.className)
    }

    @Test
    fun provisioningAnswersFullyManagedAndTheAdminCallbacksStartTheService() {
        val extras = PersistableBundle().apply {
            putString("server_url", "http://127.0.0.1:1")
            putString("enrollment_token", "CODE-1234")
            putString("organization", "Demo")
        }
        val activity = Robolectric.buildActivity(ProvisioningModeActivity::class.java,
            Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            shadowOf(activity).resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
        assertTrue(prefs.isConfigured)
        assertEquals("Demo", prefs.organization)

        for (action in listOf(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE,
                DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)) {
            broadcast(action)
            assertEquals(AgentService::class.java.name, system.nextStartedService.component!!.className)
        }
        assertNull(system.nextStartedActivity)
    }
}
