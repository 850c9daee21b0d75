package it.dorledor.fleetagent.policy

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.os.BatteryManager
import android.os.Bundle
import android.os.UserManager
import android.provider.Settings

import it.dorledor.fleetagent.AdminReceiver
import it.dorledor.fleetagent.AgentPrefs
import it.dorledor.fleetagent.EventLog

import org.json.JSONArray
import org.json.JSONObject

/**
 * Applicazione delle policy del fleet tramite
 * [android.app.admin.DevicePolicyManager].
 *
 * Ogni passo è isolato con [step]: il fallimento di uno viene registrato nel
 * log e non blocca gli altri.
 */
class DevicePolicies(private val context: Context, private val log: EventLog) {

    private val dpm = context.getSystemService(DevicePolicyManager::class.java)
    private val admin = AdminReceiver.component(context)

    fun apply(settings: JSONObject) {
        step("restrictions") { applyRestrictions(settings.optJSONArray("restrictions")) }

        // optBoolean gives false when a key is absent, so omitted keys re-enable the feature.
        step("camera") { dpm.setCameraDisabled(admin, settings.optBoolean("disable_camera")) }
        step("screenshots") { dpm.setScreenCaptureDisabled(admin, settings.optBoolean("disable_screenshots")) }
        step("status_bar") { dpm.setStatusBarDisabled(admin, settings.optBoolean("lock_status_bar")) }

        step("permission_policy") {
            // A missing or unknown value falls back to the prompt policy.
            dpm.setPermissionPolicy(admin, permissionPolicy(settings.optString("permission_policy")))
        }

        step("password_quality") {
            dpm.setPasswordQuality(admin, passwordQuality(settings.optString("password_quality")))
        }

        // A null policy clears any system update policy already set.
        step("system_updates") { dpm.setSystemUpdatePolicy(admin, systemUpdatePolicy(settings)) }

        step("time_zone") {
            settings.optStringOrNull("time_zone")?.let { dpm.setTimeZone(admin, it) }
        }

        step("screen_timeout") {
            // Seconds become milliseconds: 30 gives "30000".
            settings.optStringOrNull("screen_timeout_seconds")?.toIntOrNull()
                ?.let { dpm.setSystemSetting(admin, Settings.System.SCREEN_OFF_TIMEOUT, (it * 1000).toString()) }
        }

        step("brightness") {
            val level = settings.optStringOrNull("brightness")?.toIntOrNull()
            // A missing or non-numeric value switches back to automatic brightness.
            if (level == null) {
                dpm.setSystemSetting(admin, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC.toString())
            } else {
                // Con la luminosità adattiva attiva un valore fisso non reggerebbe.
                dpm.setSystemSetting(admin, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL.toString())
                // Percentuale 1–100 convertita nella scala 0–255 di Android.
                val value = level.coerceIn(1, 100) * 255 / 100
                dpm.setSystemSetting(admin, Settings.System.SCREEN_BRIGHTNESS, value.toString())
            }
        }

        step("stay_on") {
            // Schermo acceso con qualunque tipo di alimentazione (AC, USB, wireless).
            val anyPlugType = BatteryManager.BATTERY_PLUGGED_AC or
                              BatteryManager.BATTERY_PLUGGED_USB or
                              BatteryManager.BATTERY_PLUGGED_WIRELESS
            // AC 1, USB 2 and wireless 4 combine to 7. "0" turns stay-on off.
            dpm.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                if (settings.optBoolean("stay_on_while_plugged")) anyPlugType.toString() else "0")
        }

        step("apns") { applyApns(ApnPolicy.parse(settings.optJSONArray("apns"))) }
    }

    /**
     * Imposta gli APN di override.
     *
     * L'elenco è confrontato con l'ultimo applicato e, quando cambia, gli
     * override esistenti sono rimossi e ricostruiti per intero.
     */
    private fun applyApns(wanted: List<ApnEntry>) {
        val prefs = AgentPrefs(context)
        val fingerprint = wanted.toString()
        // An unchanged list returns here before anything is removed or logged.
        if (prefs.appliedFingerprint("apns") == fingerprint) return

        // Every existing override APN is removed, not only those this method added, so the rebuilt
        // set holds exactly the accepted entries of `wanted`.
        dpm.getOverrideApns(admin).forEach { dpm.removeOverrideApn(admin, it.id) }

        // Una voce non convertibile o scartata da Android viene segnalata nel log.
        val rejected = mutableListOf<ApnEntry>()
        for (entry in wanted) {
            val id = ApnPolicy.toApnSetting(entry)?.let { dpm.addOverrideApn(admin, it) }
            // Un id negativo indica che Android ha scartato la voce.
            if (id == null || id < 0) rejected += entry
        }
        // Gli override si attivano solo se almeno una voce è stata installata.
        val installed = wanted.size - rejected.size
        // With an empty list, or with every entry rejected, overrides are switched off and the
        // carrier APNs apply.
        dpm.setOverrideApnsEnabled(admin, installed > 0)

        if (rejected.isNotEmpty()) {
            log.warning("policy.apns", "APN non accettati da Android: ${rejected.joinToString { it.name }}")
        }
        // This reads the fingerprint before it is overwritten below, so an empty list is logged
        // only when an earlier list had been applied.
        if (wanted.isNotEmpty() || prefs.appliedFingerprint("apns") != null) {
            log.info("policy.apns",
                if (wanted.isEmpty()) "APN dell'operatore ripristinati"
                else "APN impostati: ${wanted.joinToString { "${it.name} (${it.apn})" }}")
        }
        // The fingerprint is saved even when some entries were rejected, so they are not retried
        // until the requested list changes.
        prefs.setAppliedFingerprint("apns", fingerprint)
    }

    /**
     * Applica la configurazione gestita di una singola app.
     *
     * Il bundle riproduce i tipi del JSON; i valori testuali "true"/"false" e
     * quelli numerici interi vengono convertiti nel tipo corrispondente.
     *
     * Si scrive solo se la configurazione di quella app è cambiata.
     */
    fun applyManagedConfig(packageName: String, config: JSONObject?) {
        val prefs = AgentPrefs(context)
        val fingerprint = config?.toString() ?: ""
        if (prefs.appliedFingerprint("managed_config:$packageName") == fingerprint) return
        step("managed_config:$packageName") {
            // Senza configurazione si applica un bundle vuoto.
            val bundle = Bundle()
            if (config != null) {
                for (key in config.keys()) {
                    // Other JSON values fall through as text: 1.5 becomes the string "1.5", a
                    // nested object or array becomes its JSON text, and JSONObject.NULL becomes
                    // "null".
                    when (val v = config.get(key)) {
                        is Boolean -> bundle.putBoolean(key, v)
                        is Int -> bundle.putInt(key, v)
                        is Long -> bundle.putLong(key, v)
                        else -> {
                            val s = v.toString()
                            when {
                                s == "true" || s == "false" -> bundle.putBoolean(key, s.toBoolean())
                                // A numeric string such as "42" or "007" becomes Int 42 or 7,
                                // while "3000000000" does not fit an Int and stays a string.
                                s.toIntOrNull() != null -> bundle.putInt(key, s.toInt())
                                else -> bundle.putString(key, s)
                            }
                        }
                    }
                }
            }
            dpm.setApplicationRestrictions(admin, packageName, bundle)
            // This is saved inside the step, so a failed write leaves the old fingerprint and is
            // retried on the next call.
            prefs.setAppliedFingerprint("managed_config:$packageName", fingerprint)
        }
    }

    /**
     * Concede all'app indicata tutti i permessi runtime (pericolosi) che
     * richiede e restituisce quanti ne sono stati concessi.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun grantRuntimePermissions(packageName: String): Int {
        val info = context.packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
        var granted = 0
        info.requestedPermissions?.forEach { permission ->
            val isRuntime = try {
                context.packageManager.getPermissionInfo(permission, 0).protection ==
                    PermissionInfo.PROTECTION_DANGEROUS
            } catch (_: Throwable) {
                false // permesso non risolvibile: trattato come non runtime
            }
            // Only grants that setPermissionGrantState accepts are counted.
            if (isRuntime && dpm.setPermissionGrantState(
                    admin, packageName, permission,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
            ) granted += 1
        }
        return granted
    }

    /**
     * Come [grantRuntimePermissions], ma una volta per versione dell'app.
     */
    fun grantRuntimePermissionsOnce(packageName: String, versionCode: Long) {
        val prefs = AgentPrefs(context)
        // Keyed by versionCode, so reinstalling the same version does not grant again. A missing
        // package throws inside the step and is retried next time.
        if (prefs.appliedFingerprint("permissions:$packageName") == versionCode.toString()) return
        step("permissions:$packageName") {
            val granted = grantRuntimePermissions(packageName)
            if (granted > 0) log.info("policy.permissions", "Permessi concessi a $packageName: $granted")
            prefs.setAppliedFingerprint("permissions:$packageName", versionCode.toString())
        }
    }

    /**
     * Le restrizioni utente gestite vanno sia aggiunte sia tolte: quelle presenti
     * nella lista richiesta si attivano, tutte le altre si rimuovono.
     */
    private fun applyRestrictions(requested: JSONArray?) {
        // A null array gives an empty range, so the !! is never reached and every managed
        // restriction is cleared.
        val wanted = (0 until (requested?.length() ?: 0))
            .map { requested!!.getString(it) }.toSet()
        // Restrictions outside MANAGED_RESTRICTIONS are never touched, and unknown names in the
        // request are ignored.
        for (key in MANAGED_RESTRICTIONS) {
            if (key in wanted) dpm.addUserRestriction(admin, key)
            else dpm.clearUserRestriction(admin, key)
        }
    }

    private fun systemUpdatePolicy(settings: JSONObject): android.app.admin.SystemUpdatePolicy? =
        when (settings.optString("system_update_policy")) {
            "automatic" -> android.app.admin.SystemUpdatePolicy.createAutomaticInstallPolicy()
            "postpone" -> android.app.admin.SystemUpdatePolicy.createPostponeInstallPolicy()
            "windowed" -> {
                val start = settings.optStringOrNull("update_window_start")?.minutes()
                val end = settings.optStringOrNull("update_window_end")?.minutes()
                // The window may wrap midnight: "22:00" to "02:00" gives 1320 to 120. Equal times
                // give no policy.
                if (start != null && end != null && start != end)
                    android.app.admin.SystemUpdatePolicy.createWindowedInstallPolicy(start, end)
                else null
            }
            else -> null
        }

    private fun permissionPolicy(value: String) = when (value) {
        "auto_grant" -> DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT
        "auto_deny" -> DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY
        else -> DevicePolicyManager.PERMISSION_POLICY_PROMPT
    }

    private fun passwordQuality(value: String) = when (value) {
        "something" -> DevicePolicyManager.PASSWORD_QUALITY_SOMETHING
        "numeric" -> DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
        "alphanumeric" -> DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC
        "complex" -> DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
        else -> DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED
    }

    // "HH:MM" in minuti dalla mezzanotte, null se non interpretabile.
    private fun String.minutes(): Int? = split(":").let {
        // "8:30" gives 510, and extra fields are ignored, so "08:30:15" is also 510. "08" has no
        // second field and gives null. Hours are not range-checked, so "25:00" gives 1500.
        try { it[0].toInt() * 60 + it[1].toInt() } catch (_: Throwable) { null }
    }

    private fun step(name: String, block: () -> Unit) {
        try {
            // Throwable is caught, so Errors are also logged, and the remaining steps still run.
            block()
        } catch (e: Throwable) {
            // Il fallimento di un passo si registra con la causa e non ferma gli altri.
            log.warning("policy.$name", e.message ?: e.javaClass.simpleName)
        }
    }

    companion object {
        /**
         * Lista chiusa delle restrizioni utente gestite dall'agent.
         */
        val MANAGED_RESTRICTIONS = listOf(
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_ADD_USER,
            UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
            UserManager.DISALLOW_UNINSTALL_APPS,
            UserManager.DISALLOW_APPS_CONTROL,
            UserManager.DISALLOW_USB_FILE_TRANSFER,
            UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA,
            UserManager.DISALLOW_DEBUGGING_FEATURES,
            UserManager.DISALLOW_CONFIG_WIFI,
            UserManager.DISALLOW_CONFIG_BLUETOOTH,
            UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS,
            UserManager.DISALLOW_CONFIG_DATE_TIME,
            UserManager.DISALLOW_CONFIG_LOCATION,
            UserManager.DISALLOW_ADJUST_VOLUME,
            UserManager.DISALLOW_CONFIG_BRIGHTNESS,
            UserManager.DISALLOW_CONFIG_SCREEN_TIMEOUT,
            UserManager.DISALLOW_OUTGOING_CALLS,
            UserManager.DISALLOW_SMS,
            UserManager.DISALLOW_MODIFY_ACCOUNTS,
        )
    }
}

// Restituisce null se il campo manca, e nullo, vuoto o vale la stringa "null".
fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() && it != "null" }
