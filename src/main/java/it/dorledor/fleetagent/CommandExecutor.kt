/*
 * Runs one remote command by its type string and turns the result into an Outcome, either Done
 * (optionally with a JSON result and a request for an immediate sync) or Failed with a readable
 * reason. execute dispatches each type to inline code or to helpers in other packages. Commands
 * that touch device policy go through requireOwner or requireOwnerResult, which refuse to run
 * unless this app is the device owner. Any exception thrown inside execute becomes a Failed
 * outcome instead of propagating.
 */
package it.dorledor.fleetagent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import it.dorledor.fleetagent.apps.AppInstaller
import it.dorledor.fleetagent.policy.DevicePolicies
import it.dorledor.fleetagent.policy.FileDeployer
import it.dorledor.fleetagent.policy.KioskController
import org.json.JSONObject

/**
 * Esecuzione dei comandi ricevuti dal backend. Restituisce l'esito da rispondere
 * (Done/Failed). Alcuni comandi richiedono il Device Owner e falliscono con un
 * messaggio chiaro altrimenti.
 */
class CommandExecutor(private val context: Context, private val prefs: AgentPrefs, private val log: EventLog) {

    /**
     * Shared by every owner-only command; the admin component identifies this agent in each
     * DevicePolicyManager call.
     */
    private val dpm = context.getSystemService(DevicePolicyManager::class.java)
    private val admin: ComponentName = AdminReceiver.component(context)

    /**
     * Done with forceSync set to true asks the caller to sync right away, as sync and
     * retry_installs do.
     */
    sealed interface Outcome {
        /** @param forceSync `true` per richiedere un sync subito dopo il comando. */
        data class Done(val result: JSONObject? = null, val forceSync: Boolean = false) : Outcome
        data class Failed(val reason: String) : Outcome
    }

    /**
     * Unknown types fail with a message naming the type. A null payload is treated like an empty
     * one, so missing fields become empty strings.
     */
    fun execute(type: String, payload: JSONObject?): Outcome = try {
        when (type) {
            "sync" -> Outcome.Done(forceSync = true)
            // Azzera i fallimenti registrati e richiede un sync per ritentare subito.
            "retry_installs" -> { prefs.clearAllFailures(); Outcome.Done(forceSync = true) }

            // Elimina un file distribuito dall'agent.
            "delete_file" -> {
                // optString yields an empty string for a missing key, so the deployer receives an
                // empty path rather than null.
                val path = payload?.optString("path") ?: ""
                val deployer = FileDeployer(context, prefs, ApiClient(prefs), log)
                if (deployer.delete(path)) Outcome.Done() else Outcome.Failed("File $path non trovato o non creato dall'agent")
            }

            "message" -> { showMessage(payload?.optString("message") ?: ""); Outcome.Done() }
            "open_url" -> {
                val url = payload?.optString("url")
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                Outcome.Done()
            }

            // Avvio di un'app o cancellazione dei suoi dati.
            "run_app" -> {
                val pkg = payload?.optString("package") ?: ""
                // Returns null when the package is absent or has no launcher activity; both cases
                // give the same failure.
                val launch = context.packageManager.getLaunchIntentForPackage(pkg)
                if (launch == null) Outcome.Failed("App $pkg non installata o senza schermata principale")
                else { context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); Outcome.Done() }
            }
            "clear_app_data" -> {
                val pkg = payload?.optString("package") ?: ""
                if (pkg.isBlank()) Outcome.Failed("Pacchetto non indicato")
                else requireOwner {
                    // The completion callback is ignored, so Done is returned as soon as the
                    // request is submitted, not when clearing finishes.
                    dpm.clearApplicationUserData(admin, pkg, context.mainExecutor) { _, _ -> }
                }
            }
            // Registra gli ultimi log (logcat recente) come evento strutturato.
            "upload_logs" -> { log.info("logs.requested", "Invio log richiesto dal pannello", JSONObject().put("logcat", recentLogcat())); Outcome.Done() }

            // Comandi che richiedono il Device Owner (tranne uninstall_app):
            "reboot" -> requireOwner { dpm.reboot(admin) }
            "lock" -> requireOwner {
                // The lock screen text is replaced only when a non-blank message is sent;
                // otherwise the existing text stays.
                payload?.optString("message")?.takeIf { it.isNotBlank() }?.let { dpm.setDeviceOwnerLockScreenInfo(admin, it) }
                dpm.lockNow()
            }
            "wipe" -> requireOwner { dpm.wipeData(0) }
            "uninstall_app" -> {
                val pkg = payload?.optString("package") ?: ""
                // Not gated on device owner. It first checks that some version is installed, so
                // removing an absent app fails instead of calling the installer.
                if (Telemetry.installedVersion(context, pkg) == null) Outcome.Failed("App $pkg non installata")
                else { AppInstaller.uninstall(context, pkg); Outcome.Done() }
            }
            "exit_kiosk" -> requireOwner { KioskController.pause(context, payload?.optInt("minutes", 15) ?: 15) }
            "grant_permissions" -> requireOwnerResult {
                val devicePolicies = DevicePolicies(context, log)
                // A non-blank package targets just that app. Otherwise every app listed in the
                // stored policy is targeted.
                val packages = payload?.optString("package")?.takeIf { it.isNotBlank() }?.let { listOf(it) } ?: managedPackages()
                // A package whose grant throws counts as zero. For example, counts of 3, an
                // exception and 2 give granted 5 over packages 3.
                val total = packages.sumOf { runCatching { devicePolicies.grantRuntimePermissions(it) }.getOrDefault(0) }
                JSONObject().put("granted", total).put("packages", packages.size)
            }
            else -> Outcome.Failed("Comando non supportato da questa versione dell'agent: $type")
        }
    } catch (e: Exception) {
        // Falls back to the exception class name when there is no message.
        Outcome.Failed(e.message ?: e.javaClass.simpleName)
    }

    private fun requireOwnerResult(block: () -> JSONObject): Outcome =
        if (!dpm.isDeviceOwnerApp(context.packageName)) Outcome.Failed("L'agent non è Device Owner: comando non eseguibile")
        else Outcome.Done(block())

    /**
     * An empty list is returned when there is no stored policy or it has no apps array. An entry
     * without a package throws, and execute reports that as Failed.
     */
    private fun managedPackages(): List<String> {
        val arr = prefs.policyJson?.let { JSONObject(it).optJSONArray("apps") } ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it).getString("package") }
    }

    private fun requireOwner(block: () -> Unit): Outcome {
        if (!dpm.isDeviceOwnerApp(context.packageName)) return Outcome.Failed("L'agent non è Device Owner: comando non eseguibile")
        block()
        return Outcome.Done()
    }

    private fun showMessage(text: String) {
        val nm = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(CHANNEL_MESSAGES, context.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH)
            .apply { description = context.getString(R.string.channel_messages_desc) }
        nm.createNotificationChannel(channel)
        // Identical texts share an id, so a repeated message replaces the earlier notification
        // and, through FLAG_UPDATE_CURRENT, its pending intent.
        val id = text.hashCode()
        val now = System.currentTimeMillis()
        val open = MessageActivity.intent(context, text, now, id)
        val notif = Notification.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_agent)
            .setColor(context.getColor(R.color.accent_control))
            .setContentTitle(prefs.organization?.takeIf { it.isNotBlank() } ?: context.getString(R.string.app_name))
            .setContentText(text.lineSequence().firstOrNull() ?: "")
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setShowWhen(true)
            .setWhen(now)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        nm.notify(id, notif)

        // Con il kiosk attivo e non in pausa, apre anche il messaggio a schermo intero.
        val kioskActive = prefs.policyJson?.let {
            // Kiosk counts as active only when settings.kiosk_mode is non-blank and not "off".
            // Unparseable policy JSON counts as inactive.
            runCatching { JSONObject(it).optJSONObject("settings")?.optString("kiosk_mode") }.getOrNull()
        }?.let { it.isNotBlank() && it != "off" } == true
        if (kioskActive && !prefs.isKioskPaused) {
            // A failure to start the activity is swallowed; the notification has already been
            // posted.
            runCatching { context.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
    }

    private fun recentLogcat(): String = runCatching {
        // -d dumps the buffer and exits, and -t 300 limits it to the latest 300 lines, so readText
        // terminates.
        val p = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-t", "300"))
        try {
            // Keeps at most the last 60,000 characters of the output.
            p.inputStream.bufferedReader().use { it.readText() }.takeLast(60_000)
        } finally {
            // Runs even if reading fails; any failure yields an empty string.
            p.destroy()
        }
    }.getOrDefault("")

    companion object { const val CHANNEL_MESSAGES = "messages" }
}
