/*
 * Turns each status broadcast into one of three outcomes: waiting for the user, success or
 * failure. Terminal outcomes are tracked in AgentPrefs under the key "package:versionCode". The
 * policy JSON stored in AgentPrefs supplies both the label shown in the prompt and the
 * run_after_install flag. Every path that reports to the backend calls reportAsync exactly once.
 */
package it.dorledor.fleetagent.apps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import it.dorledor.fleetagent.AgentPrefs
import it.dorledor.fleetagent.ApiClient
import it.dorledor.fleetagent.EventLog
import it.dorledor.fleetagent.Telemetry
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Riceve l'esito di `PackageInstaller.commit` e della disinstallazione, lo registra
 * in `EventLog` e, per le installazioni, lo riporta al backend. L'invio gira su un
 * thread di fondo con `goAsync`, perché `reportAppStatus` è una chiamata di rete
 * sincrona e non può stare sul thread del broadcast.
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a status is treated as a failure.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        // Without the package extra the broadcast is ignored entirely.
        val packageName = intent.getStringExtra(AppInstaller.EXTRA_PACKAGE) ?: return
        // Uninstall requests send 0, so their item key looks like "com.example.app:0".
        val versionCode = intent.getLongExtra(AppInstaller.EXTRA_VERSION_CODE, 0)
        // A missing operation counts as an install, so its result is reported to the backend.
        val operation = intent.getStringExtra(AppInstaller.EXTRA_OPERATION) ?: "install"
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        val eventLog = EventLog(context)
        val prefs = AgentPrefs(context)
        val item = "$packageName:$versionCode"

        // Returns before the terminal steps, so the installing marker and the failure record stay
        // unchanged while the user decides.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Senza Device Owner l'installazione serve la conferma dell'utente:
            // si mostra il prompt e si segnala lo stato intermedio al backend.
            eventLog.warning(
                "app.confirmation_required",
                "$packageName: serve conferma dell'utente (agent non Device Owner)",
            )
            // If the confirmation intent is missing, no prompt is shown, but "awaiting_user" is
            // still reported.
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let {
                InstallPrompt.show(
                    context,
                    packageName,
                    appLabel(prefs, packageName),
                    it,
                )
            }
            val payload = JSONObject()
                .put("package", packageName)
                .put("status", "awaiting_user")
            reportAsync(context, prefs, eventLog, payload)
            return
        }

        val success = status == PackageInstaller.STATUS_SUCCESS
        // Cleared for every terminal status, whether success or failure.
        prefs.clearInstalling(item)
        InstallPrompt.dismiss(context, packageName)
        if (success) {
            prefs.clearFailure(item)
            eventLog.info("app.$operation", "$packageName: $operation completata")
            // Apertura automatica dopo l'installazione, se la policy lo prevede.
            if (operation == "install" && policyFlag(prefs, packageName, "run_after_install")) {
                context.packageManager
                    .getLaunchIntentForPackage(packageName)
                    ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
        } else {
            prefs.recordFailure(item)
            eventLog.error(
                "app.$operation.failed",
                "$packageName: ${message ?: "errore $status"}",
            )
        }
        // Uninstall outcomes are recorded only in EventLog and AgentPrefs.
        if (operation != "install") return // Solo le installazioni vanno al backend.

        val payload = JSONObject()
            .put("package", packageName)
            .put("status", if (success) "installed" else "failed")
        // When a version pair is returned, its name and code are added to the payload; otherwise
        // the payload has no version fields.
        Telemetry.installedVersion(context, packageName)?.let { (name, code) ->
            payload.put("version_name", name).put("version_code", code)
        }
        if (!success) {
            payload.put("error", message ?: "PackageInstaller status $status")
        }
        reportAsync(context, prefs, eventLog, payload)
    }

    /** Flag booleano della policy per questa app. */
    private fun policyFlag(prefs: AgentPrefs, packageName: String, flag: String): Boolean {
        // A missing policy, unparsable JSON or a missing "apps" array all yield false.
        val policy = prefs.policyJson ?: return false
        val perApp = runCatching { JSONObject(policy).optJSONArray("apps") }.getOrNull()
            ?: return false
        // An entry without the flag counts as false, because optBoolean defaults to false.
        return (0 until perApp.length()).map { perApp.getJSONObject(it) }
            .any { it.optString("package") == packageName && it.optBoolean(flag) }
    }

    /** Nome leggibile da mostrare nel prompt (fallback: il package name). */
    private fun appLabel(prefs: AgentPrefs, packageName: String): String {
        val policy = prefs.policyJson ?: return packageName
        val perApp = runCatching { JSONObject(policy).optJSONArray("apps") }.getOrNull()
            ?: return packageName
        // Uses the first entry matching the package; a blank or absent name falls back to the
        // package name.
        return (0 until perApp.length()).map { perApp.getJSONObject(it) }
            .firstOrNull { it.optString("package") == packageName }
            ?.optString("name")
            ?.takeIf { it.isNotBlank() }
            ?: packageName
    }

    private fun reportAsync(
        context: Context,
        prefs: AgentPrefs,
        eventLog: EventLog,
        payload: JSONObject,
    ) {
        // goAsync keeps the broadcast alive after onReceive returns; the finally block finishes it
        // whether the report succeeds or throws.
        val pending = goAsync()
        thread {
            try {
                ApiClient(prefs).reportAppStatus(payload)
            } catch (e: Exception) {
                // A failed report is logged only and not retried.
                eventLog.warning("app.report_failed", e.message ?: "invio esito fallito")
            } finally {
                pending.finish()
            }
        }
    }
}
