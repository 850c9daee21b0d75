package it.dorledor.fleetagent

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import it.dorledor.fleetagent.policy.LocationReporter
import it.dorledor.fleetagent.report.ReportQueue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Un ciclo completo di comunicazione col server:
 *  1. enrollment (se non ancora registrato)
 *  2. heartbeat: telemetria + app installate -> comandi + versione policy
 *  3. esecuzione dei comandi, rendicontazione dei risultati
 *  4. download della policy se la versione è cambiata
 *  5. applicazione della policy
 *  6. invio dei log al server.
 */
class SyncEngine(private val context: Context) {

    /**
     * These members are created once per engine, so every cycle shares the same preferences, API
     * client, log and executors.
     */
    private val prefs = AgentPrefs(context)
    private val api = ApiClient(prefs)
    private val log = EventLog(context)
    private val commands = CommandExecutor(context, prefs, log)
    private val enforcer = PolicyEnforcer(context, prefs, api, log)

    /**
     * Esegue un ciclo di sincronizzazione; in caso di errore lo registra nelle preferenze.
     * @return true when a follow-up cycle should run at once (forced, or a command asked for it).
     */
    @Synchronized
    fun runCycle(force: Boolean = false): Boolean {
        // Without configuration nothing is attempted, and no error or attempt time is recorded.
        if (!prefs.isConfigured) return false

        try {
            if (!prefs.isEnrolled) {
                try {
                    enroll()
                } catch (e: Exception) {
                    // Enrollment failures are classified with duringEnrollment so that a 4xx other
                    // than 401 becomes Enrollment. The cycle stops here because there is no device
                    // token.
                    recordError(e, duringEnrollment = true)
                    return false
                }
            }

            val (payload, fingerprint) = heartbeatPayload()
            val response = api.heartbeat(payload)
            // The fingerprint and send time are stored only once api.heartbeat has returned
            // without throwing. A failed send leaves them unchanged, so the full inventory goes
            // out again next cycle.
            if (fingerprint != null) {
                prefs.inventoryFingerprint = fingerprint
                prefs.inventorySentAt = System.currentTimeMillis()
            }
            // A missing, zero or negative interval keeps the current heartbeat period.
            response.optInt("heartbeat_interval", 0)
                .takeIf { it > 0 }
                ?.let { prefs.heartbeatSeconds = it }

            var fastPoll = force
            val commands = response.optJSONArray("commands") ?: JSONArray()
            for (i in 0 until commands.length()) {
                // If a command lacks "id" or "type", getLong or getString throws and the whole
                // cycle ends in the outer catch.
                if (runCommand(commands.getJSONObject(i))) fastPoll = true
            }

            // optString returns "" when the hash is absent. refreshPolicy then fetches only if no
            // policy is stored.
            val policy = refreshPolicy(response.optString("policy_hash"))
            val renamed = policy?.optJSONObject("device")?.optString("name")
            // A blank or identical name is ignored, so an empty value never overwrites the stored
            // name.
            if (!renamed.isNullOrBlank() && renamed != prefs.deviceName) {
                log.info("agent.renamed", "Nome del dispositivo aggiornato: $renamed")
                prefs.deviceName = renamed
            }
            policy?.let { enforcer.apply(it, fastPoll) }

            log.flush(api)
            ReportQueue(context).flush(api, log)
            prefs.clearError()
            prefs.lastSyncAt = System.currentTimeMillis()
            // The attempt time is read back from lastSyncAt, so after a success both hold the same
            // instant.
            prefs.lastAttemptAt = prefs.lastSyncAt
            return fastPoll
        } catch (e: Exception) {
            recordError(e, duringEnrollment = false)
            return false
        }
    }

    /** Salva un errore classificato nelle preferenze. */
    private fun recordError(e: Exception, duringEnrollment: Boolean) {
        val (kind, status) = SyncError.classify(e, duringEnrollment)
        val message = e.message ?: e.javaClass.simpleName
        prefs.setError(message, kind, status)
        // Un token rifiutato comporta una nuova registrazione: riparte da zero.
        if (e is ApiException && e.status == 401) {
            log.warning("agent.unauthorized", "Token del dispositivo non più valido: nuova registrazione")
            prefs.deviceToken = null
            // Clearing the fingerprint means the next heartbeat can never match it, so the full
            // inventory is sent after re-enrollment.
            prefs.inventoryFingerprint = null
        }
    }

    private fun enroll() {
        val device = JSONObject()
            .put("enrollment_token", prefs.enrollmentToken)
            .put("serial_number", Telemetry.serialNumber(context))
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("android_version", Build.VERSION.RELEASE)
            .put("sdk_int", Build.VERSION.SDK_INT)
            .put("agent_version", BuildConfig.VERSION_NAME)
            .put("is_device_owner", Telemetry.isDeviceOwner(context))
        // The IMEI is optional. A throwing collector or a blank value leaves the field out and
        // does not fail enrollment.
        runCatching { DeviceInfo.collect(context) }.getOrNull()
            ?.optString("imei")
            ?.takeIf { it.isNotBlank() }
            ?.let { device.put("imei", it) }

        val resp = api.enroll(device)
        // A response without "token" throws here, before anything from it has been stored.
        prefs.deviceToken = resp.getString("token")
        prefs.deviceName = resp.getJSONObject("device").optString("name")
        // If the server sends no interval, the default is 300 seconds.
        prefs.heartbeatSeconds = resp.optInt("heartbeat_interval", AgentPrefs.DEFAULT_HEARTBEAT_SECONDS)
        log.info("agent.enrolled", "Registrato come ${prefs.deviceName}")
    }

    /**
     * Build the heartbeat. The full installed-app inventory is sent only when it
     * changed or was last sent more than [INVENTORY_REFRESH_MS] ago; otherwise only
     * the policy-referenced packages are sent and `apps_partial` tells the backend
     * to keep its last-seen inventory. The caller persists the fingerprint only
     * after a successful send, so a failed upload is retried on the next cycle.
     *
     * @return the heartbeat body and the new inventory fingerprint (null = unchanged).
     */
    private fun heartbeatPayload(): Pair<JSONObject, String?> {
        val managed = managedPackages()
        // Packages whose version can't be read drop out.
        val apps = managed.mapNotNull { pkg ->
            Telemetry.installedVersion(context, pkg)?.let { Triple(pkg, it.first, it.second) }
        }.sortedBy { it.first }

        // Sorting makes the fingerprint independent of the package manager's order, and only
        // versionCode goes into it. Example: "a.b:12,c.d:3" hashed to a decimal string.
        val fingerprint = apps.joinToString(",") { "${it.first}:${it.third}" }.hashCode().toString()
        // INVENTORY_REFRESH_MS is 21,600,000 ms, which is 6 hours.
        val withinFreshness = System.currentTimeMillis() - prefs.inventorySentAt <= INVENTORY_REFRESH_MS
        val unchanged = fingerprint == prefs.inventoryFingerprint && withinFreshness

        // Send only the policy packages' versions on a delta heartbeat; send the
        // full set when the inventory changed or is stale.
        val references = policyPackages()
        val items = JSONArray()
        // On a delta heartbeat only referenced packages survive. A referenced package whose
        // version can't be read is still absent.
        apps.filterNot { unchanged && it.first !in references }.forEach { (pkg, versionName, versionCode) ->
            items.put(JSONObject()
                .put("package", pkg)
                .put("version_name", versionName)
                .put("version_code", versionCode))
        }

        val telemetry = Telemetry.collect(context)
        // Unparseable stored policy gives null settings instead of failing the heartbeat.
        val settings = prefs.policyJson?.let { json ->
            runCatching { JSONObject(json).optJSONObject("settings") }.getOrNull()
        }
        // A failure while reading the location only drops "location" from the telemetry.
        runCatching { LocationReporter(context, prefs).collect(settings) }.getOrNull()
            ?.let { telemetry.put("location", it) }

        val payload = JSONObject()
            .put("telemetry", telemetry)
            .put("apps", items)
        if (unchanged) payload.put("apps_partial", true)

        // Returning null leaves the stored send time untouched, so the 6-hour window counts from
        // the last full send.
        return payload to (if (unchanged) null else fingerprint)
    }

    /**
     * Every package the current policy references, plus this agent, so a delta
     * heartbeat can send just those versions.
     */
    private fun policyPackages(): Set<String> = buildSet {
        add(context.packageName)
        prefs.policyJson?.let { runCatching { JSONObject(it).optJSONArray("apps") }.getOrNull() }?.let { arr -> for (i in 0 until arr.length()) add(arr.getJSONObject(i).getString("package")) }
    }

    /**
     * Every package we might need a version for: this agent, up to
     * [AUXILIARY_APP_CAP] non-system (or updated system) apps, and the ones the
     * policy references.
     */
    private fun managedPackages(): Set<String> {
        val policy = prefs.policyJson?.let { runCatching { JSONObject(it) }.getOrNull() }
        val packages = mutableSetOf(context.packageName)
        val infos = context.packageManager.getInstalledApplications(0)
        // Pure system apps are skipped, while updated system apps are kept. The cap applies only
        // to this list; policy apps are added afterwards without a limit.
        infos.filterNot { (it.flags and ApplicationInfo.FLAG_SYSTEM) != 0 && (it.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0 }
            .take(AUXILIARY_APP_CAP)
            .forEach { packages.add(it.packageName) }
        policy?.optJSONArray("apps")?.let { apps ->
            for (i in 0 until apps.length()) packages.add(apps.getJSONObject(i).getString("package"))
        }
        return packages
    }

    private fun refreshPolicy(serverHash: String): JSONObject? {
        // `&&` binds tighter than `||`, so a missing stored policy forces a fetch whatever the
        // server hash is.
        if (serverHash.isNotBlank() && serverHash != prefs.policyHash || prefs.policyJson == null) {
            val policy = api.policy(prefs.policyHash)
            if (policy != null) {
                prefs.policyJson = policy.toString()
                prefs.policyHash = policy.optString("hash")
                log.info("policy.updated", "Nuova configurazione ricevuta")
            }
        }
        // The stored policy is returned even when the fetch was skipped or returned null, so the
        // last known policy is reapplied every cycle.
        return prefs.policyJson?.let { JSONObject(it) }
    }

    /** @return true if this command warrants a prompt follow-up heartbeat. */
    private fun runCommand(command: JSONObject): Boolean {
        val id = command.getLong("id")
        val type = command.getString("type")
        log.info("command.received", "Comando $type ricevuto")
        val outcome = commands.execute(type, command.optJSONObject("payload"))
        when (outcome) {
            is CommandExecutor.Outcome.Done ->
                runCatching { api.reportCommandResult(id, succeeded = true, result = outcome.result) }
            is CommandExecutor.Outcome.Failed ->
                runCatching { api.reportCommandResult(id, succeeded = false, result = JSONObject().put("error", outcome.reason)) }
        }
        return outcome is CommandExecutor.Outcome.Done && outcome.forceSync
    }

    companion object {
        /** Cap on auxiliary apps inventoried beyond the policy-referenced ones. */
        private const val AUXILIARY_APP_CAP = 400
        /** Re-send the full inventory at least this often so changes leaving the fingerprint unchanged are still picked up. */
        private const val INVENTORY_REFRESH_MS = 6 * 60 * 60 * 1000L
    }
}
