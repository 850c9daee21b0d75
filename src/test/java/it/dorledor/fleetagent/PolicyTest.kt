/*
 * Tests policy enforcement against a FleetStub: app install and removal, managed config, camera
 * and user restrictions, and file deployment through MediaStoreStandIn with a later delete_file.
 * It also tests pure rules: SyncPacing download deferral, ApnPolicy checks and conversion, and
 * PolicyEnforcer's update window. End-to-end tests write policy.json and served files into the
 * server's data folder before startService. They then wait on the server's JSONL logs or on device
 * state.
 */
package it.dorledor.fleetagent

import android.app.admin.DevicePolicyManager
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING
import android.os.UserManager
import android.telephony.data.ApnSetting
import it.dorledor.fleetagent.SyncPacing.Deferral
import it.dorledor.fleetagent.policy.ApnPolicy
import org.json.JSONArray
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PolicyTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dpm = context.getSystemService(DevicePolicyManager::class.java)
    private val admin = AdminReceiver.component(context)

    @Test
    fun policyInstallsRemovesConfiguresAndRestricts() = FleetStub().use { server ->
        shadowOf(dpm).setDeviceOwner(admin)
        // cassa and vecchia are already installed at version 3; magazzino is absent, so only it
        // must be downloaded.
        listOf("com.example.cassa", "com.example.vecchia").forEach { pkg ->
            shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = pkg; longVersionCode = 3 })
        }
        // The release's size and sha256 are taken from these 70,000 bytes, so the download can
        // match them.
        val apk = ByteArray(70_000) { it.toByte() }
        val sha = server.serve("magazzino.apk", apk)
        server.file("policy.json").writeText("""{"settings":{"disable_camera":true,"restrictions":["no_sms"],
            "apns":[{"name":"Aziendale","apn":"m2m.example","mcc":"222","mnc":"10","types":["default"],"auth":"pap"}]},
          "apps":[{"package":"com.example.cassa","action":"install","managed_config":{"server":"https://cassa.example","porta":"8443"}},
            {"package":"com.example.vecchia","action":"remove"},
            {"package":"com.example.magazzino","action":"install","release":{"version_code":5,"size":${apk.size},
              "sha256":"$sha","download_url":"${server.url}/files/magazzino.apk"}}]}""")
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // The active network reports Wi-Fi, not metered and not roaming.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            listOf(NET_CAPABILITY_NOT_METERED, NET_CAPABILITY_NOT_ROAMING).forEach { shadowOf(this).addCapability(it) }
            shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        AgentPrefs(context).configure(server.url, server.code, "Demo")
        startService()
        // An installer session appears once the download has been handed to the package installer.
        awaitTrue { context.packageManager.packageInstaller.allSessions.isNotEmpty() }
        assertTrue(server.lines("apps_status.jsonl").any { it.contains("installing") })
        // Only magazzino needs installing, so exactly one session exists.
        val session = context.packageManager.packageInstaller.allSessions.single()
        assertEquals("com.example.magazzino", session.appPackageName)
        val config = dpm.getApplicationRestrictions(admin, "com.example.cassa")
        assertEquals("https://cassa.example", config.getString("server"))
        // porta is a JSON string but reads back as an int; Bundle.getInt would give 0 for a stored
        // string.
        assertEquals(8443, config.getInt("porta"))
        assertTrue(dpm.getCameraDisabled(admin))
        // "no_sms" is the key of UserManager.DISALLOW_SMS.
        assertTrue(context.getSystemService(UserManager::class.java).hasUserRestriction(UserManager.DISALLOW_SMS))
        // Removing vecchia is reported as an app.uninstall event.
        awaitTrue { server.lines("events.jsonl").any { it.contains("app.uninstall") } }
    }

    @Test
    fun policyFilesAreWrittenToMediaStoreAndDeleteFileRemovesThem() = FleetStub().use { server ->
        val media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        val sha = server.serve("listino.pdf", "listino 2027".toByteArray())
        // File 7 matches its hash; file 8 claims "00", which no SHA-256 hex equals, so it yields a
        // file.checksum event.
        server.file("policy.json").writeText("""{"files":[{"id":7,"device_path":"/Download/Listini/listino.pdf",
            "sha256":"$sha","download_url":"${server.url}/files/listino.pdf"},
          {"id":8,"device_path":"/Download/altro.pdf","sha256":"00","download_url":"${server.url}/files/listino.pdf"}]}""")
        AgentPrefs(context).configure(server.url, server.code, "Demo")
        val service = startService()
        awaitTrue { server.lines("events.jsonl").any { it.contains("file.deployed") } }
        // The device path "/Download/Listini/listino.pdf" becomes relative path
        // "Download/Listini/" and display name "listino.pdf".
        assertEquals("listino 2027", media.content("Download/Listini/", "listino.pdf"))
        assertTrue(server.lines("events.jsonl").any { it.contains("file.checksum") })
        // Only the file that passed its check has a row.
        assertEquals(1, media.rows.size)

        server.queue("""{"type":"delete_file","payload":{"path":"Download/Listini/listino.pdf"}}""")
        AgentService.syncNow(context)
        // syncNow's start intent, delivered with startId 2, runs a cycle that picks up the queued
        // command.
        service.withIntent(shadowOf(context).nextStartedService).startCommand(0, 2)
        awaitTrue { server.lines("command_results.jsonl").isNotEmpty() }
        assertTrue(server.lines("command_results.jsonl").single().contains("succeeded"))
        // delete_file matched relative path and name, so the row is gone.
        assertTrue(media.rows.isEmpty())
    }

    @Test
    fun downloadsAreDeferredByNetworkSizeAndBatteryRules() {
        // Mobile downloads above 50 MB and battery below 20% are the limits.
        val rules = SyncPacing.Rules(mobileMaxDownloadMb = 50, lowBatteryThreshold = 20)
        // A metered, non-roaming link at 15% battery, not charging.
        val mobile = SyncPacing.Conditions(onWifi = false, metered = true, roaming = false, batteryLevel = 15, charging = false)
        val big = 60L * 1024 * 1024
        // Wi-Fi-only defers even a forced download.
        assertEquals(Deferral.Wifi, SyncPacing.deferral(rules.copy(wifiOnly = true), mobile, 1, force = true))
        // Roaming also defers even under force.
        assertEquals(Deferral.Roaming, SyncPacing.deferral(rules, mobile.copy(roaming = true), 1, force = true))
        // 60 MiB is over the 50 MB mobile cap, unforced, so Size is reported rather than Battery.
        assertEquals(Deferral.Size, SyncPacing.deferral(rules, mobile, big, force = false))
        // 1 byte passes the size check, but 15 < 20 without charging gives Battery.
        assertEquals(Deferral.Battery, SyncPacing.deferral(rules, mobile, 1, force = false))
        // Force lifts both the size and battery limits.
        assertNull(SyncPacing.deferral(rules, mobile, big, force = true))
        // Charging lifts the battery limit, and a size of −1 is not deferred.
        assertNull(SyncPacing.deferral(rules, mobile.copy(charging = true), -1, force = false))
    }

    @Test
    fun apnEntriesAreValidatedAndConverted() {
        val entries = ApnPolicy.parse(JSONArray("""[
            {"name":"Aziendale","apn":"m2m.example","mcc":"222","mnc":"10","types":["default","mms"],"protocol":"IPV6","auth":"chap"},
            {"name":"Corto","apn":"x","mcc":"22","mnc":"10","types":["default"]},
            {"name":"Lungo","apn":"y","mcc":"222","mnc":"1000","types":["default"]},
            {"name":"Senza tipo","apn":"z","mcc":"222","mnc":"01","types":["altro"]}]"""))
        // Only the first survives: Corto has a 2-digit mcc, Lungo a 4-digit mnc, and Senza tipo
        // only an unknown type.
        assertEquals(listOf("Aziendale"), entries.map { it.name })
        val apn = ApnPolicy.toApnSetting(entries.single())
        // The operator code joins mcc and mnc: "222" + "10".
        assertEquals("22210", apn.operatorNumeric)
        // Listed types are combined into one bitmask.
        assertEquals(ApnSetting.TYPE_DEFAULT or ApnSetting.TYPE_MMS, apn.apnTypeBitmask)
        assertEquals(ApnSetting.PROTOCOL_IPV6, apn.protocol)
        assertEquals(ApnSetting.AUTH_TYPE_CHAP, apn.authType)
        assertEquals(ApnSetting.PROTOCOL_IP, ApnPolicy.protocol("IP"))
    }

    @Test
    fun updateWindowMayCrossMidnight() {
        // Today at the given hour, minute 0.
        fun at(hour: Int) = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0) }
        // The end is exclusive: 22–06 holds 23:00 and 05:00 but not 06:00, and 08–12 excludes
        // 12:00.
        assertTrue(PolicyEnforcer.isInsideUpdateWindow("22:00", "06:00", at(23)))
        assertTrue(PolicyEnforcer.isInsideUpdateWindow("22:00", "06:00", at(5)))
        assertFalse(PolicyEnforcer.isInsideUpdateWindow("22:00", "06:00", at(6)))
        assertFalse(PolicyEnforcer.isInsideUpdateWindow("08:00", "12:00", at(12)))
        // A start of "null" lets 13:00 through.
        assertTrue(PolicyEnforcer.isInsideUpdateWindow("null", "12:00", at(13)))
    }
}
