/*
 * Turns the kiosk part of a JSON policy into Android lock-task and home-screen settings through
 * DevicePolicyManager. apply picks a mode, builds the allowed package set and compares a
 * fingerprint of both with the one stored under "kiosk", so an unchanged policy does nothing.
 * "single_app" and "launcher" enable lock task and pin LauncherActivity as home, while any other
 * mode undoes this. The companion pause and resume write the same "kiosk" key, so the next apply
 * runs again.
 */
package it.dorledor.fleetagent.policy

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import it.dorledor.fleetagent.AdminReceiver
import it.dorledor.fleetagent.AgentPrefs
import it.dorledor.fleetagent.AgentService
import it.dorledor.fleetagent.EventLog
import it.dorledor.fleetagent.launcher.LauncherActivity
import org.json.JSONObject

class KioskController(
    private val context: Context,
    private val prefs: AgentPrefs,
    private val log: EventLog,
) {
    private val dpm = context.getSystemService(DevicePolicyManager::class.java)
    private val admin = AdminReceiver.component(context)
    private val launcher = ComponentName(context, LauncherActivity::class.java)

    fun apply(policy: JSONObject) {
        val settings = policy.optJSONObject("settings") ?: JSONObject()
        // While the pause flag is set, the policy's mode is ignored and the kiosk is turned off.
        val mode = if (prefs.isKioskPaused) "off" else settings.optString("kiosk_mode", "off")
        val packages = if (mode == "off") emptySet() else allowedPackages(policy, settings, mode)
        // Skip re-applying when mode, packages and features are unchanged since the last run
        val fp = listOf(mode, packages.sorted().joinToString(","), settings.optString("kiosk_features")).joinToString("|")
        // With mode "launcher", packages {b.app, a.app} and features ["home"], the fingerprint is
        // launcher|a.app,b.app|["home"]. It is stored only after enable or disable succeeds, so a
        // failed run is retried on the next call.
        if (prefs.appliedFingerprint("kiosk") == fp) return
        runCatching {
            // Unknown mode strings fall through to disable, just like "off".
            if (mode != "single_app" && mode != "launcher") disable() else enable(mode, settings, packages)
            prefs.setAppliedFingerprint("kiosk", fp)
        }.onFailure { log.warning("kiosk.failed", it.message ?: it.javaClass.simpleName) }
    }

    private fun enable(mode: String, settings: JSONObject, packages: Set<String>) {
        // The allowlist is set before the launcher is started, so the launcher's package is
        // already allowed to enter lock task.
        dpm.setLockTaskPackages(admin, packages.toTypedArray())
        dpm.setLockTaskFeatures(admin, lockTaskFeatures(settings))
        context.packageManager.setComponentEnabledSetting(
            launcher,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
        // A persistent HOME filter makes LauncherActivity the default home without asking the
        // user.
        dpm.addPersistentPreferredActivity(admin, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }, launcher)
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from a non-activity Context.
        context.startActivity(Intent(context, LauncherActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .putExtra("mode", mode))
    }

    private fun disable() {
        dpm.setLockTaskPackages(admin, emptyArray())
        // This undoes the persistent home set in enable.
        dpm.clearPackagePersistentPreferredActivities(admin, context.packageName)
        context.packageManager.setComponentEnabledSetting(
            launcher,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }

    private fun allowedPackages(policy: JSONObject, settings: JSONObject, mode: String): Set<String> {
        // The agent's own package is always allowed, so the launcher can keep running in lock
        // task.
        val result = mutableSetOf(context.packageName)
        if (mode == "single_app") {
            settings.optStringOrNull("kiosk_package")?.let { result.add(it) }
            return result
        }
        val apps = policy.optJSONArray("apps") ?: return result
        for (i in 0 until apps.length()) {
            val item = apps.getJSONObject(i)
            // A missing show_in_launcher counts as true. A missing "package" throws, which apply
            // catches and logs.
            if (item.optString("action") != "install" || !item.optBoolean("show_in_launcher", true)) continue
            result.add(item.getString("package"))
        }
        return result
    }

    private fun lockTaskFeatures(settings: JSONObject): Int {
        val features = settings.optJSONArray("kiosk_features") ?: return 0
        var flags = 0
        for (i in 0 until features.length()) {
            // OVERVIEW and NOTIFICATIONS also set HOME, since lock task accepts them only together
            // with HOME. For example, ["overview","keyguard"] gives OVERVIEW|HOME|KEYGUARD, and
            // unknown names add 0.
            flags = flags or when (features.getString(i)) {
                "home" -> DevicePolicyManager.LOCK_TASK_FEATURE_HOME
                "overview" -> DevicePolicyManager.LOCK_TASK_FEATURE_OVERVIEW or
                    DevicePolicyManager.LOCK_TASK_FEATURE_HOME
                "global_actions" -> DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS
                "notifications" -> DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS or
                    DevicePolicyManager.LOCK_TASK_FEATURE_HOME
                "keyguard" -> DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD
                "system_info" -> DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO
                else -> 0
            }
        }
        return flags
    }

    companion object {
        fun pause(context: Context, minutes: Int) {
            val prefs = AgentPrefs(context)
            // The pause is clamped to 1–240 minutes: 0 becomes 1 and 500 becomes 240.
            val applied = minutes.coerceIn(1, 240)
            prefs.kioskPausedUntil = System.currentTimeMillis() + applied * 60_000L
            // A real fingerprint always contains two "|", so "paused" never matches it and forces
            // the next apply to run.
            prefs.setAppliedFingerprint("kiosk", "paused")
            val dpm = context.getSystemService(DevicePolicyManager::class.java)
            // A failure to clear the allowlist is ignored, and the pause is still recorded.
            runCatching {
                dpm.setLockTaskPackages(AdminReceiver.component(context), emptyArray())
            }
            EventLog(context).warning("kiosk.paused", "Kiosk sospeso per $applied minuti")
        }

        fun resume(context: Context) {
            val prefs = AgentPrefs(context)
            prefs.kioskPausedUntil = 0
            // An empty fingerprint never matches either, so the sync that follows reapplies the
            // kiosk.
            prefs.setAppliedFingerprint("kiosk", "")
            AgentService.syncNow(context)
        }
    }
}
