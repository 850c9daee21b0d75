/*
 * Applies a policy JSON in a fixed order: heartbeat interval, device-owner settings, each app
 * entry, file deployment, then kiosk mode. Each app goes through applyApp, which handles removal,
 * managed config and permissions, the version check, backoff, the update window and pacing
 * deferrals, a checksum-verified download into the cache, and finally the install. Retry state
 * lives in AgentPrefs under a package:version key: failure counts, an in-progress mark and the
 * last reported deferral reason. Status changes are sent to the server through report, whose
 * errors are ignored.
 */
package it.dorledor.fleetagent

import android.app.admin.DevicePolicyManager
import android.content.Context
import it.dorledor.fleetagent.apps.AppInstaller
import it.dorledor.fleetagent.policy.DevicePolicies
import it.dorledor.fleetagent.policy.FileDeployer
import it.dorledor.fleetagent.policy.KioskController
import java.io.File
import java.io.IOException
import java.util.Calendar
import org.json.JSONObject

/**
 * Applica la policy assegnata al device. Ogni app è indipendente:
 * l'errore su un'app non blocca le altre.
 */
class PolicyEnforcer(
    private val context: Context,
    private val prefs: AgentPrefs,
    private val api: ApiClient,
    private val log: EventLog,
) {
    private val dpm = context.getSystemService(DevicePolicyManager::class.java)
    private val devicePolicies = DevicePolicies(context, log)

    /**
     * A getter, so Device Owner status is queried again at each use instead of being fixed at
     * construction.
     */
    private val isOwner get() = dpm.isDeviceOwnerApp(context.packageName)

    /**
     * force skips the backoff and the update window and is also passed to SyncPacing.deferral.
     */
    fun apply(policy: JSONObject, force: Boolean = false) {
        val settings = policy.optJSONObject("settings") ?: JSONObject()

        // A missing, zero or negative interval leaves the stored heartbeat unchanged.
        settings.optInt("heartbeat_interval").takeIf { it > 0 }?.let {
            prefs.heartbeatSeconds = it
        }

        if (isOwner) devicePolicies.apply(settings)

        val apps = policy.optJSONArray("apps")
        // With no apps array the range is empty, so the !! below only runs on a non-null array.
        for (i in 0 until (apps?.length() ?: 0)) {
            val entry = apps!!.getJSONObject(i)
            // A failing entry, including a missing package or version_code, is logged with its
            // package name and the loop moves on.
            runCatching { applyApp(entry, settings, force) }
                .onFailure { log.error("app.enforce_failed", "${entry.optString("package")}: ${it.message}") }
        }

        // Il deploy dei file non richiede il Device Owner.
        FileDeployer(context, prefs, api, log).apply(policy.optJSONArray("files"))

        // Runs after the app and file steps, and only for a Device Owner.
        if (isOwner) KioskController(context, prefs, log).apply(policy)
    }

    private fun applyApp(entry: JSONObject, settings: JSONObject, force: Boolean) {
        val pkg = entry.getString("package")
        val installed = Telemetry.installedVersion(context, pkg)

        // A remove entry uninstalls only if the package is present, and in either case ends
        // processing of that entry.
        if (entry.optString("action") == "remove") {
            if (installed != null) {
                log.info("app.uninstall", "Rimozione di $pkg richiesta dalla policy")
                AppInstaller.uninstall(context, pkg)
            }
            return
        }
        // Managed config and permissions are applied to an already installed package on every
        // pass, whether or not an update follows.
        if (installed != null && isOwner) {
            devicePolicies.applyManagedConfig(pkg, entry.optJSONObject("managed_config"))
            if (settings.optString("permission_policy") == "auto_grant") {
                devicePolicies.grantRuntimePermissionsOnce(pkg, installed.second)
            }
        }

        val release = entry.optJSONObject("release") ?: return
        val versionCode = release.getLong("version_code")

        // Già installata la stessa versione (o superiore): niente da fare
        if (installed != null && installed.second >= versionCode) return

        // Scoping the state to the version, as in "com.example.app:42", means a newer release
        // starts with no failures, install mark or deferral.
        val key = "$pkg:$versionCode"
        if (prefs.isInstalling(key)) return // installazione già in corso
        if (!force && !canAttempt(key)) return // backoff

        // Finestra oraria, rete, dimensione, batteria
        if (!force && !isInsideUpdateWindow(settings.optString("update_window_start"), settings.optString("update_window_end"))) return
        val rules = SyncPacing.Rules.from(settings)
        val conditions = SyncPacing.conditions(context)
        val size = release.optLong("size")
        // A deferral stops this pass for the app; it is reported at most once per reason.
        SyncPacing.deferral(rules, conditions, size, force)?.let { defer ->
            reportDeferral(pkg, key, defer, size)
            return
        }
        // Azzera il rinvio registrato: un nuovo rinvio verrà segnalato di nuovo
        prefs.setAppliedFingerprint("deferred:$key", "")

        // Download nella cache privata dell'app.
        val cacheDir = File(context.cacheDir, "apk").apply { mkdirs() }
        // One file per version, such as "com.example.app-42.apk".
        val apk = File(cacheDir, "$pkg-$versionCode.apk")
        // Se l'APK c'è già e il SHA-256 combacia, scaricarlo è tempo perso.
        val alreadyValid = apk.exists() && ApiClient.sha256(apk).equals(
            release.getString("sha256"), ignoreCase = true
        )
        if (!alreadyValid) {
            report(pkg, "downloading")
            // Size is shown in whole MB: 52,428,800 bytes prints as 50.
            log.info("app.download", "Scarico $pkg ${release.optString("version_name")} (${release.optLong("size") / 1_048_576} MB)")
            val ok = try {
                // An IOException means a network failure, while false means the SHA-256 did not
                // match.
                api.download(release.getString("download_url"), apk, release.getString("sha256"))
            } catch (e: IOException) {
                // Errore di rete: nuovo tentativo più tardi.
                prefs.recordFailure(key)
                report(pkg, "failed", "Download non riuscito (${e.message}): nuovo tentativo più tardi, riprendendo dal punto raggiunto.")
                return
            }
            if (!ok) {
                // Errore di integrità: checksum non valido.
                prefs.recordFailure(key)
                report(pkg, "failed", "Checksum SHA-256 non valido: download corrotto, verrà riscaricato")
                return
            }
        }
        // Runs only once a verified APK for this version is present.
        cleanupOldApks(pkg, apk)

        report(pkg, "installing")
        // The key is marked before installing, so later passes return early through isInstalling.
        prefs.markInstalling(key)
        AppInstaller.install(context, apk, pkg, versionCode)
    }

    /** Backoff esponenziale sui fallimenti, fino a 6 ore. */
    private fun canAttempt(key: String): Boolean {
        val failures = prefs.failedAttempts(key)
        if (failures == 0) return true
        // The wait doubles from 10 minutes: 1 failure gives 10, 3 give 40, 6 give 320, and from 7
        // on the 640 is capped at 360; limiting the shift to 7 keeps it small.
        val waitMinutes = minOf(5L shl minOf(failures, 7), MAX_BACKOFF_MINUTES)
        return System.currentTimeMillis() - prefs.lastFailureAt(key) > waitMinutes * 60_000
    }

    /** Un solo rinvio per motivo per versione: niente spam di eventi. */
    private fun reportDeferral(pkg: String, key: String, deferral: SyncPacing.Deferral, size: Long) {
        // The same reason again stays silent; a different reason is stored and reported.
        if (prefs.appliedFingerprint("deferred:$key") == deferral.key) return
        prefs.setAppliedFingerprint("deferred:$key", deferral.key)
        val message = when (deferral) {
            SyncPacing.Deferral.Wifi -> context.getString(R.string.deferred_wifi)
            SyncPacing.Deferral.Roaming -> context.getString(R.string.deferred_roaming)
            SyncPacing.Deferral.Size -> context.getString(R.string.deferred_size, size / 1_048_576)
            SyncPacing.Deferral.Battery -> context.getString(R.string.deferred_battery)
        }
        log.info("app.deferred", "$pkg: $message")
        report(pkg, "deferred", message)
    }

    private fun report(pkg: String, status: String, error: String? = null) {
        // Reporting failures are swallowed so they never interrupt enforcement.
        runCatching {
            api.reportAppStatus(JSONObject().put("package", pkg).put("status", status).apply {
                if (error != null) put("error", error)
            })
        }
    }

    /**
     * Tiene in cache solo l'APK corrente: gli altri file `<package>-*`
     * sono release vecchie e vengono eliminati.
     */
    private fun cleanupOldApks(pkg: String, keep: File) {
        keep.parentFile?.listFiles { f ->
            f.name.startsWith("$pkg-") && f != keep
        }?.forEach { it.delete() }
    }

    companion object {
        /**
         * 360 minutes, that is 6 hours.
         */
        private const val MAX_BACKOFF_MINUTES = 6L * 60L

        /** Finestra oraria in "HH:MM"; anche se oltrepassa la mezzanotte. */
        fun isInsideUpdateWindow(start: String?, end: String?, now: Calendar = Calendar.getInstance()): Boolean {
            // Either bound missing means no window, so updates are always allowed.
            val from = parseMinutes(start) ?: return true
            val until = parseMinutes(end) ?: return true
            val current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
            // The window is half-open: 02:00–05:00 accepts 120..299; a wrapping 22:00–06:00
            // accepts 23:00 (1380) and rejects 12:00 (720); equal bounds accept nothing.
            return if (from <= until) current in from until until
            else current !in until until from
        }

        private fun parseMinutes(value: String?): Int? {
            // A JSON null read through optString arrives as the text "null", so it is treated as
            // missing.
            if (value.isNullOrBlank() || value == "null") return null
            val parts = value.split(":")
            // Any malformed value, such as "9" without a colon, yields null and so disables the
            // window.
            return runCatching { parts[0].toInt() * 60 + parts[1].toInt() }.getOrNull()
        }
    }
}
