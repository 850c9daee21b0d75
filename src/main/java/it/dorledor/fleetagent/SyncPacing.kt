/*
 * Reads network and battery state into a Conditions snapshot, turns the policy's settings JSON
 * into Rules, and combines the two to pick the heartbeat interval and to decide whether a pending
 * download should wait. Only conditions, settings and isIgnoringBatteryOptimizations touch the
 * platform or preferences. isSaving, heartbeatSeconds and deferral just compare fields, so they
 * work on hand-built values. The Context overload of heartbeatSeconds chains settings, Rules.from
 * and conditions with the stored base interval. deferral returns a Deferral whose key names the
 * blocking rule, or null.
 */
package it.dorledor.fleetagent

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import org.json.JSONObject

/**
 * Sync pacing from the policy's scheduling options.
 *
 * Network: wifi-only, roaming and metered-size rules → defer/resume.
 * Battery: low battery → stretch the heartbeat.
 */
object SyncPacing {

    /**
     * Heartbeat floor while saving battery: 900 seconds, which already lies inside the 60..3600
     * clamp applied by heartbeatSeconds.
     */
    const val SAVING_HEARTBEAT_SECONDS = 15 * 60

    /** Point-in-time snapshot of the conditions the rules gate on. */
    data class Conditions(
        val onWifi: Boolean,
        val metered: Boolean,
        val roaming: Boolean,
        val batteryLevel: Int, // 0..100, -1 when unknown
        val charging: Boolean,
    )

    /** Typed view of the policy's settings JSON. */
    data class Rules(
        val wifiOnly: Boolean = false,
        val roamingDownloads: Boolean = false,
        val mobileMaxDownloadMb: Int = 0,
        val mobileHeartbeatSeconds: Int = 0,
        val lowBatteryThreshold: Int = 0,
    ) {
        companion object {
            /**
             * Missing keys fall back to defaults: any update_network value other than "wifi"
             * leaves wifiOnly false, and a zero size limit, heartbeat or threshold switches that
             * rule off in the checks below.
             */
            fun from(settings: JSONObject) = Rules(
                wifiOnly = settings.optString("update_network") == "wifi",
                roamingDownloads = settings.optBoolean("roaming_downloads", false),
                mobileMaxDownloadMb = settings.optInt("mobile_max_download_mb", 0),
                mobileHeartbeatSeconds = settings.optInt("mobile_heartbeat_interval", 0),
                lowBatteryThreshold = settings.optInt("low_battery_threshold", 0),
            )
        }
    }

    fun conditions(context: Context): Conditions {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // A failure while reading capabilities becomes null, and null caps make both metered and
        // roaming false below.
        val caps: NetworkCapabilities? = runCatching {
            cm.getNetworkCapabilities(cm.activeNetwork)
        }.getOrNull()
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without subscribing, or null when there is none.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // Level is scaled to a percentage: level 50 at scale 200 gives 25, while a missing level
        // or a non-positive scale gives -1. Any non-zero plugged value counts as charging, and
        // onWifi also counts ethernet.
        return Conditions(
            onWifi = Telemetry.isOnWifi(context),
            metered = caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            roaming = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING),
            batteryLevel = if (level >= 0 && scale > 0) level * 100 / scale else -1,
            charging = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0,
        )
    }

    /** The policy's "settings" object, or an empty one. */
    fun settings(prefs: AgentPrefs): JSONObject =
        prefs.policyJson?.let {
            // Unparseable policy JSON and a missing "settings" key both end in the empty object,
            // so Rules.from then yields all defaults.
            runCatching { JSONObject(it).optJSONObject("settings") }.getOrNull()
        } ?: JSONObject()

    /**
     * Threshold 20 with level 19 saves; level 20 does not, and an unknown level of -1 never does.
     */
    fun isSaving(rules: Rules, conditions: Conditions): Boolean {
        return rules.lowBatteryThreshold > 0 && !conditions.charging &&
            conditions.batteryLevel >= 0 && conditions.batteryLevel < rules.lowBatteryThreshold
    }

    /** Heartbeat cadence, widened when metered and/or saving. */
    fun heartbeatSeconds(base: Int, rules: Rules, conditions: Conditions): Int {
        // Each rule can only widen the interval through maxOf: base 120, metered with a mobile
        // heartbeat of 600, and saving gives 600 and then 900.
        var s = base
        if (conditions.metered && rules.mobileHeartbeatSeconds > 0) {
            s = maxOf(s, rules.mobileHeartbeatSeconds)
        }
        if (isSaving(rules, conditions)) {
            s = maxOf(s, SAVING_HEARTBEAT_SECONDS)
        }
        // The clamp also applies to the base itself, so base 30 becomes 60 and base 7200 becomes
        // 3600.
        return s.coerceIn(60, 3600)
    }

    /**
     * Reads prefs, policy and device state fresh on each call.
     */
    fun heartbeatSeconds(context: Context, prefs: AgentPrefs): Int =
        heartbeatSeconds(prefs.heartbeatSeconds, Rules.from(settings(prefs)), conditions(context))

    enum class Deferral(val key: String) {
        Wifi("wifi"),
        Roaming("roaming"),
        Size("size"),
        Battery("battery"),
    }

    /**
     * Defer/resume gate for a pending download.
     * @param sizeBytes `-1` when unknown — the size rule can't apply.
     * @param force bypasses the size + battery rules.
     */
    fun deferral(rules: Rules, conditions: Conditions, sizeBytes: Long, force: Boolean): Deferral? {
        // Checks run in a fixed order and the first match wins, so Wifi outranks Roaming, Size and
        // Battery; ethernet satisfies the wifi-only rule.
        if (rules.wifiOnly && !conditions.onWifi) return Deferral.Wifi
        // Roaming is checked even when the download is forced.
        if (conditions.roaming && !rules.roamingDownloads) return Deferral.Roaming
        // Forcing skips only the size and battery rules below.
        if (force) return null
        // Limit 50 MB is 52,428,800 bytes, so a 60 MB download on a metered link is deferred; an
        // unknown size of -1 never exceeds the limit, and the Long factors keep large limits from
        // overflowing Int.
        if (conditions.metered && rules.mobileMaxDownloadMb > 0 &&
            sizeBytes > rules.mobileMaxDownloadMb * 1024L * 1024L
        ) {
            return Deferral.Size
        }
        if (isSaving(rules, conditions)) return Deferral.Battery
        // Null means the download may proceed now.
        return null
    }

    /**
     * Reports whether the system exempts this package from battery optimizations; Telemetry sends
     * it to the dashboard.
     */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(context.packageName)
}
