/*
 * Builds one flat JSON record of the device: owner status, battery, network, storage, versions,
 * Wi-Fi signal, power and pacing state, monthly data usage and extra keys from DeviceInfo. collect
 * is the entry point. power and dataUsage write into the same object, each inside runCatching, so
 * a failure in one drops only the keys it had not yet written. networkType classifies the active
 * network and also feeds SyncPacing through isOnWifi. serialNumber and installedVersion are
 * separate lookups that collect does not use.
 */
package it.dorledor.fleetagent

import android.app.admin.DevicePolicyManager
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.provider.Settings
import android.telephony.TelephonyManager
import java.util.Calendar
import org.json.JSONObject

/**
 * Device telemetry + diagnostics as a flat JSON record. Data usage is
 * reported only when the agent is Device Owner.
 */
object Telemetry {

    fun isDeviceOwner(context: Context): Boolean =
        context.getSystemService(DevicePolicyManager::class.java)
            .isDeviceOwnerApp(context.packageName)

    fun networkType(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // No active network, or no capabilities for it, reports "none".
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        // The first matching transport wins, so a network reporting both Wi-Fi and cellular is
        // "wifi".
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    /**
     * Ethernet counts as Wi-Fi here, which is what the wifi-only download rule sees.
     */
    fun isOnWifi(context: Context): Boolean = networkType(context) in setOf("wifi", "ethernet")

    fun collect(context: Context): JSONObject {
        // Same sticky battery broadcast read as in SyncPacing.conditions.
        val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val plugged = (batteryIntent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0

        // Free space on the data partition, as bytes available to apps, floored to whole MiB.
        val stat = StatFs(Environment.getDataDirectory().path)

        val out = JSONObject()
            .put("is_device_owner", isDeviceOwner(context))
            .put("is_charging", plugged)
            .put("network_type", networkType(context))
            .put("storage_free_mb", stat.availableBytes / (1024 * 1024))
            .put("agent_version", BuildConfig.VERSION_NAME)
            .put("android_version", Build.VERSION.RELEASE)
            .put("sdk_int", Build.VERSION.SDK_INT)

        // battery_level is left out instead of being sent as -1 when the level is unknown.
        if (level >= 0 && scale > 0) out.put("battery_level", level * 100 / scale)

        // Wi-Fi details are added only when Wi-Fi is the active transport; the quotes around the
        // SSID are trimmed.
        if (networkType(context) == "wifi") {
            val wm = context.applicationContext.getSystemService(WifiManager::class.java)
            val info = wm.connectionInfo
            out.put("wifi_rssi", info.rssi)
            out.put("wifi_ssid", info.ssid?.trim('"'))
        }

        // A failure in either step skips only its remaining keys; the rest of the record is still
        // returned.
        runCatching { power(context, out) }
        runCatching { dataUsage(context, out) }

        // Extended device info; keys already set above are kept as they are.
        runCatching { DeviceInfo.collect(context) }.getOrNull()?.let { extended ->
            extended.keys().forEach { k -> if (!out.has(k)) out.put(k, extended.get(k)) }
        }

        return out
    }

    /**
     * Power state for the dashboard:
     *  - battery_optimization_ignored — is the agent whitelisted from Doze
     *  - power_save_mode — user battery-saver (PowerManager.isPowerSaveMode)
     *  - network_metered / data_saver — metered link + Restrict-Background-Status
     *  - sync_interval_seconds — current heartbeat cadence after pacing
     * is_charging is reported separately as a first-class field.
     */
    private fun power(context: Context, out: JSONObject) {
        // network_metered comes from the same snapshot type pacing uses, so it matches what the
        // rules gate on.
        val c = SyncPacing.conditions(context)
        out.put("battery_optimization_ignored", SyncPacing.isIgnoringBatteryOptimizations(context))
        val pm = context.getSystemService(PowerManager::class.java)
        out.put("power_save_mode", pm.isPowerSaveMode)
        out.put("network_metered", c.metered)
        val cm = context.getSystemService(ConnectivityManager::class.java)
        out.put("data_saver", cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
        // The reported interval is the paced one, after metered and saving widening and the
        // 60..3600 clamp, not the raw stored base.
        out.put("sync_interval_seconds", SyncPacing.heartbeatSeconds(context, AgentPrefs(context)))
    }

    /**
     * Mobile/Wi-Fi data usage via NetworkStatsManager: this device's totals
     * for the current calendar month.
     */
    private fun dataUsage(context: Context, out: JSONObject) {
        // Without Device Owner none of the usage keys are written.
        if (!isDeviceOwner(context)) return
        val nsm = context.getSystemService(NetworkStatsManager::class.java)

        // The window runs from local midnight on the first of the current month up to now.
        val cal = Calendar.getInstance()
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
        val start = cal.timeInMillis
        val end = System.currentTimeMillis()

        fun total(networkType: Int): Long {
            // Below Android Q the mobile query carries the subscriber ID; from Q on, or when
            // reading it fails, null is passed.
            val subscriberId = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                runCatching {
                    context.getSystemService(TelephonyManager::class.java).subscriberId
                }.getOrNull() else null
            // A failed query returns -1, so the mobile key is omitted rather than reported as a
            // real zero.
            val bucket = runCatching {
                nsm.querySummaryForDevice(networkType, subscriberId, start, end)
            }.getOrNull() ?: return -1
            return bucket.rxBytes + bucket.txBytes
        }

        val mobile = total(ConnectivityManager.TYPE_MOBILE)
        if (mobile >= 0) out.put("data_mobile_month_mb", mobile / (1024 * 1024))

        // Wi-Fi usage is queried with a null subscriber, and any failure just leaves its key out.
        runCatching {
            val b = nsm.querySummaryForDevice(ConnectivityManager.TYPE_WIFI, null, start, end)
            out.put("data_wifi_month_mb", (b.rxBytes + b.txBytes) / (1024 * 1024))
        }
    }

    /**
     * The hardware serial is tried only as Device Owner; an exception, a blank value or
     * Build.UNKNOWN falls back to ANDROID_ID.
     */
    fun serialNumber(context: Context): String =
        runCatching { if (isDeviceOwner(context)) Build.getSerial() else null }
            .getOrNull()
            ?.takeIf { it.isNotBlank() && it != Build.UNKNOWN }
            ?: Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID
            )

    /**
     * Gives the version name, which may be null, with the long version code, or null when the
     * package is not installed.
     */
    fun installedVersion(context: Context, packageName: String): Pair<String?, Long>? = try {
        val pi = context.packageManager.getPackageInfo(packageName, 0)
        pi.versionName to pi.longVersionCode
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
