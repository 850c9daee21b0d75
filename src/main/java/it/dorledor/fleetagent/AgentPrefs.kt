/*
 * Keeps the agent's persistent state in one private SharedPreferences file named "agent": the
 * enrollment settings, the device identity, the last policy, the sync error, kiosk pause and PIN
 * lockout, inventory and location timestamps, deployed files and per-key retry counters. Each
 * property reads its key with a default and writes through its own apply() call. The helpers for
 * dynamic entries build keys from the prefixes "file:", "applied:", "fail:", "failat:" and
 * "installing:". configure() starts a new enrollment, and isConfigured and isEnrolled are derived
 * from the stored server URL and tokens.
 */
package it.dorledor.fleetagent

import android.content.Context
import android.content.SharedPreferences

/**
 * Stato persistente dell'agente: configurazione di enrollment, identità del
 * dispositivo e ultime politiche applicate.
 */
class AgentPrefs(context: Context) {

    /**
     * Using the application context means an instance built from a receiver or activity does not
     * hold on to that component. Every AgentPrefs instance in the process opens the same "agent"
     * file.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("agent", Context.MODE_PRIVATE)

    var serverUrl: String?
        get() = prefs.getString(KEY_SERVER_URL, null)
        set(value) = prefs.edit().putString(KEY_SERVER_URL, value?.trimEnd('/')).apply()

    var enrollmentToken: String?
        get() = prefs.getString(KEY_ENROLLMENT_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_ENROLLMENT_TOKEN, value).apply()

    var organization: String?
        get() = prefs.getString(KEY_ORGANIZATION, null)
        set(value) = prefs.edit().putString(KEY_ORGANIZATION, value).apply()

    var deviceToken: String?
        get() = prefs.getString(KEY_DEVICE_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_DEVICE_TOKEN, value).apply()

    var deviceName: String?
        get() = prefs.getString(KEY_DEVICE_NAME, null)
        set(value) = prefs.edit().putString(KEY_DEVICE_NAME, value).apply()

    var policyHash: String?
        get() = prefs.getString(KEY_POLICY_HASH, null)
        set(value) = prefs.edit().putString(KEY_POLICY_HASH, value).apply()

    /** Ultima versione salvata della politica. */
    var policyJson: String?
        get() = prefs.getString(KEY_POLICY_JSON, null)
        set(value) = prefs.edit().putString(KEY_POLICY_JSON, value).apply()

    /**
     * Writes are clamped to the range 60 to 3600 seconds, so 30 is stored as 60 and 7200 as 3600.
     * When the key is absent, the getter returns DEFAULT_HEARTBEAT_SECONDS.
     */
    var heartbeatSeconds: Int
        get() = prefs.getInt(KEY_HEARTBEAT, DEFAULT_HEARTBEAT_SECONDS)
        set(value) = prefs.edit().putInt(KEY_HEARTBEAT, value.coerceIn(60, 3600)).apply()

    /**
     * Epoch milliseconds. A value of 0 means no sync has been recorded.
     */
    var lastSyncAt: Long
        get() = prefs.getLong(KEY_LAST_SYNC, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_SYNC, value).apply()

    /** Ultimo errore di sincronizzazione (null se è stato cancellato). */
    var lastError: String?
        get() = prefs.getString(KEY_LAST_ERROR, null)
        set(value) = prefs.edit().putString(KEY_LAST_ERROR, value).apply()

    /**
     * Only setError writes this key and only clearError removes it. It holds SyncError.key, not
     * the enum itself.
     */
    val lastErrorKind: String?
        get() = prefs.getString(KEY_LAST_ERROR_KIND, null)

    /**
     * Returns 0 when no structured error is stored. Assigning lastError alone leaves this value
     * and lastErrorKind as they were.
     */
    val lastErrorStatus: Int
        get() = prefs.getInt(KEY_LAST_ERROR_STATUS, 0)

    /** Salva l'errore con i suoi attributi strutturati, in un colpo solo. */
    fun setError(message: String, kind: SyncError, status: Int) {
        // One editor writes the message, kind, status and attempt time together, so readers never
        // see a new message paired with an old kind. The same call also updates lastAttemptAt.
        prefs.edit()
            .putString(KEY_LAST_ERROR, message)
            .putString(KEY_LAST_ERROR_KIND, kind.key)
            .putInt(KEY_LAST_ERROR_STATUS, status)
            .putLong(KEY_LAST_ATTEMPT, System.currentTimeMillis())
            .apply()
    }

    /** Pulisce l'errore e i suoi attributi. */
    fun clearError() {
        // lastAttemptAt is deliberately left in place, so the time of the failed attempt stays
        // visible after the error is cleared.
        prefs.edit()
            .remove(KEY_LAST_ERROR)
            .remove(KEY_LAST_ERROR_KIND)
            .remove(KEY_LAST_ERROR_STATUS)
            .apply()
    }

    /** Ultimo tentativo di sync (anche fallito). */
    var lastAttemptAt: Long
        get() = prefs.getLong(KEY_LAST_ATTEMPT, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_ATTEMPT, value).apply()

    // --- Anti brute-force PIN ----------------------------------------------

    var kioskPinFailures: Int
        get() = prefs.getInt(KEY_PIN_FAILURES, 0)
        set(value) = prefs.edit().putInt(KEY_PIN_FAILURES, value).apply()

    /**
     * Epoch milliseconds, with 0 meaning no lockout. This class only stores the counter and the
     * deadline and does not interpret them.
     */
    var kioskPinLockUntil: Long
        get() = prefs.getLong(KEY_PIN_LOCK_UNTIL, 0L)
        set(value) = prefs.edit().putLong(KEY_PIN_LOCK_UNTIL, value).apply()

    // registerOnSharedPreferenceChangeListener tiene un WeakReference al listener.
    // Un chiamante deve conservare un riferimento forte per la durata desiderata.
    fun registerListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.registerOnSharedPreferenceChangeListener(listener)
    /**
     * The same listener instance that was registered must be passed here, or nothing is removed.
     */
    fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.unregisterOnSharedPreferenceChangeListener(listener)

    // --- Pausa del kiosk ---------------------------------------------------

    var kioskPausedUntil: Long
        get() = prefs.getLong(KEY_KIOSK_PAUSED_UNTIL, 0L)
        set(value) = prefs.edit().putLong(KEY_KIOSK_PAUSED_UNTIL, value).apply()

    /**
     * The value is derived from the wall clock on each read. With the default 0 it is false, and a
     * pause until now + 60000 stays true for one minute.
     */
    val isKioskPaused: Boolean
        get() = System.currentTimeMillis() < kioskPausedUntil

    /** Impronta dell'ultimo inventario inviato. */
    var inventoryFingerprint: String?
        get() = prefs.getString(KEY_INVENTORY_FINGERPRINT, null)
        set(value) = prefs.edit().putString(KEY_INVENTORY_FINGERPRINT, value).apply()

    /** Quando è stato inviato l'inventario. */
    var inventorySentAt: Long
        get() = prefs.getLong(KEY_INVENTORY_SENT_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_INVENTORY_SENT_AT, value).apply()

    /** Abbiamo già chiesto l'esclusione dalle ottimizzazioni batteria? */
    var batteryOptimizationAsked: Boolean
        get() = prefs.getBoolean(KEY_BATTERY_ASKED, false)
        set(value) = prefs.edit().putBoolean(KEY_BATTERY_ASKED, value).apply()

    /**
     * Epoch milliseconds. It defaults to 0 when no location time has been stored.
     */
    var lastLocationAt: Long
        get() = prefs.getLong(KEY_LAST_LOCATION_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_LOCATION_AT, value).apply()

    /** Ultima app aperta dal launcher kiosk, proposta dalla schermata di segnalazione. */
    var lastLaunchedPackage: String?
        get() = prefs.getString(KEY_LAST_LAUNCHED_PACKAGE, null)
        set(value) = prefs.edit().putString(KEY_LAST_LAUNCHED_PACKAGE, value).apply()

    // --- File distribuiti: sha256 e percorso per ogni risorsa ---------------

    fun deployedFile(id: Long): Pair<String, String>? {
        // Entries are stored as "sha256|path".
        val v = prefs.getString("file:$id", null) ?: return null
        // The split stops at the first "|", so a path that contains "|" stays whole: "h|/dir/a|b"
        // gives ("h", "/dir/a|b").
        val p = v.split("|", limit = 2)
        // A value without any separator yields null, just like a missing key.
        return if (p.size == 2) p[0] to p[1] else null
    }
    /**
     * The hash must not contain "|", because the first "|" is what deployedFile treats as the
     * separator.
     */
    fun setDeployedFile(id: Long, sha256: String, path: String) =
        prefs.edit().putString("file:$id", "$sha256|$path").apply()
    fun forgetDeployedFile(id: Long) = prefs.edit().remove("file:$id").apply()

    // --- Impronte delle azioni già applicate --------------------------------

    fun appliedFingerprint(key: String): String? = prefs.getString("applied:$key", null)
    /**
     * Keys are namespaced with "applied:", so they cannot collide with the fixed keys or with the
     * retry prefixes.
     */
    fun setAppliedFingerprint(key: String, value: String) =
        prefs.edit().putString("applied:$key", value).apply()

    /**
     * This is true with a server plus either token. Right after configure() it is true, and
     * isEnrolled stays false until deviceToken is set.
     */
    val isConfigured: Boolean
        get() = !serverUrl.isNullOrBlank() && (!enrollmentToken.isNullOrBlank() || !deviceToken.isNullOrBlank())

    val isEnrolled: Boolean
        get() = !serverUrl.isNullOrBlank() && !deviceToken.isNullOrBlank()

    // --- Retry: quante volte abbiamo già tentato una certa azione? ----------

    fun failedAttempts(key: String): Int = prefs.getInt("fail:$key", 0)
    fun lastFailureAt(key: String): Long = prefs.getLong("failat:$key", 0)
    /**
     * The count is read and then rewritten as one more, for example 2 becomes 3, and the failure
     * time is stamped in the same edit.
     */
    fun recordFailure(key: String) = prefs.edit()
        .putInt("fail:$key", failedAttempts(key) + 1)
        .putLong("failat:$key", System.currentTimeMillis())
        .apply()
    /**
     * The counter and its timestamp are removed together, so failedAttempts returns 0 and
     * lastFailureAt returns 0 afterwards.
     */
    fun clearFailure(key: String) = prefs.edit().remove("fail:$key").remove("failat:$key").apply()

    /** Segna che l'installazione/disinstallazione è stata lanciata. */
    fun markInstalling(key: String) = prefs.edit().putLong("installing:$key", System.currentTimeMillis()).apply()
    /** Installazione lanciata da meno di INSTALL_GRACE_MS? */
    fun isInstalling(key: String): Boolean =
        System.currentTimeMillis() - prefs.getLong("installing:$key", 0) < INSTALL_GRACE_MS
    /**
     * isInstalling reads a missing mark as 0, so it returns false. A mark expires by itself after
     * INSTALL_GRACE_MS, and clearing it ends the grace period early.
     */
    fun clearInstalling(key: String) = prefs.edit().remove("installing:$key").apply()

    /** Azzera tutti i retry e i segnali di installazione in corso. */
    fun clearAllFailures() = prefs.edit().let { e ->
        prefs.all.keys.filter { it.startsWith("fail:") || it.startsWith("failat:") || it.startsWith("installing:") }
            .forEach(e::remove)
        // The keys come from a snapshot of prefs.all, and every removal is applied in one edit.
        // The "file:" and "applied:" entries survive.
        e.apply()
    }

    /** (Ri)configura l'agente per un nuovo enrollment, azzerando l'identità precedente. */
    fun configure(serverUrl: String, enrollmentToken: String, organization: String?) {
        this.serverUrl = serverUrl
        this.enrollmentToken = enrollmentToken
        this.organization = organization
        // Resetting the device token makes isEnrolled false, and the hash and fingerprint from the
        // previous identity are dropped. policyJson, deviceName, deployed files and retry counters
        // are kept. Each assignment is a separate apply().
        deviceToken = null
        policyHash = null
        inventoryFingerprint = null
        clearError()
    }

    companion object {
        const val KEY_SERVER_URL = "server_url"
        private const val KEY_ENROLLMENT_TOKEN = "enrollment_token"
        const val KEY_ORGANIZATION = "organization"
        const val KEY_DEVICE_TOKEN = "device_token"
        const val KEY_DEVICE_NAME = "device_name"
        const val KEY_POLICY_HASH = "policy_hash"
        const val KEY_POLICY_JSON = "policy_json"
        const val KEY_HEARTBEAT = "heartbeat_seconds"
        const val KEY_LAST_SYNC = "last_sync_at"
        const val KEY_LAST_ERROR = "last_error"
        private const val KEY_LAST_ERROR_KIND = "last_error_kind"
        private const val KEY_LAST_ERROR_STATUS = "last_error_status"
        const val KEY_LAST_ATTEMPT = "last_attempt_at"
        const val KEY_KIOSK_PAUSED_UNTIL = "kiosk_paused_until"
        private const val KEY_PIN_FAILURES = "kiosk_pin_failures"
        private const val KEY_PIN_LOCK_UNTIL = "kiosk_pin_lock_until"
        private const val KEY_INVENTORY_FINGERPRINT = "inventory_fingerprint"
        private const val KEY_INVENTORY_SENT_AT = "inventory_sent_at"
        private const val KEY_BATTERY_ASKED = "battery_optimization_asked"
        const val KEY_LAST_LOCATION_AT = "last_location_at"
        private const val KEY_LAST_LAUNCHED_PACKAGE = "last_launched_package"
        /**
         * 300 seconds, which is five minutes and falls inside the 60 to 3600 range that the setter
         * enforces.
         */
        const val DEFAULT_HEARTBEAT_SECONDS = 300
        /**
         * 10 × 60000 = 600000 ms, which is ten minutes.
         */
        private const val INSTALL_GRACE_MS = 10 * 60_000L
    }
}
