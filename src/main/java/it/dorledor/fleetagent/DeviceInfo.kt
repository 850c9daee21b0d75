/*
 * Builds a flat JSON snapshot of an Android device's identity, telephony, hardware, system and
 * network state for the fleet agent. The entry point is collect, which first grants the phone
 * permissions to itself when the app is device owner. It then fills one shared JSONObject through
 * five section readers in a fixed order. Each reader guards its platform calls with runCatching or
 * read, so a missing permission or a failing API drops only that key and never aborts the
 * snapshot. Small mapping functions turn platform integer codes into stable lowercase strings for
 * the output.
 */
package it.dorledor.fleetagent

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.net.Inet4Address
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object DeviceInfo {
    /**
     * Bytes per mebibyte (1,048,576). Sizes are divided by it with integer division, so fractions
     * are dropped.
     */
    private const val MB = 1024L * 1024L

    // Permission phone che l'agent, come device owner, si auto-concede per
    // leggere IMEI/numero/ICCID; senza di esse quei campi restano assenti.
    private val PHONE_PERMISSIONS = listOf(
        android.Manifest.permission.READ_PHONE_STATE,
        android.Manifest.permission.READ_PHONE_NUMBERS,
    )

    /**
     * Auto-concede le permission phone (e le notifiche su Android 13+):
     * come device-owner l'agent le gestisce da sé, nessun popup utente.
     * Idempotente; no-op se non siamo owner.
     */
    fun ensurePermissions(context: Context) {
        // The owner check also decides whether anything is granted. A non-owner app returns at
        // once and keeps whatever grants it already has.
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        if (!dpm.isDeviceOwnerApp(context.packageName)) return
        // POST_NOTIFICATIONS exists only from API 33, so it is appended only there. The phone list
        // itself stays unchanged.
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PHONE_PERMISSIONS + android.Manifest.permission.POST_NOTIFICATIONS
        } else {
            PHONE_PERMISSIONS
        }
        for (perm in perms) {
            // Each grant is wrapped on its own, so a failure on one permission does not stop the
            // remaining ones from being granted.
            runCatching {
                dpm.setPermissionGrantState(
                    AdminReceiver.component(context),
                    context.packageName,
                    perm,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                )
            }
        }
    }

    /** Permission phone ancora NON concesse. */
    fun missingPermissions(context: Context): List<String> =
        PHONE_PERMISSIONS.filter {
            // Only the phone permissions are checked here, so a missing notification grant never
            // shows up in this list.
            context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }

    fun collect(context: Context): JSONObject {
        // Granting runs before any reader on every collect call, so the gated fields below can be
        // read in the same snapshot.
        ensurePermissions(context)
        // Sections write into the same object in this order. A key written by a later section
        // would replace an earlier one with the same name.
        return JSONObject().apply {
            identity(context, this)
            telephony(context, this)
            hardware(context, this)
            system(context, this)
            network(context, this)
        }
    }

    // --- Identità: identificativi stabili del device. IMEI/MEID richiedono la
    // permission phone (auto-concessa da ensurePermissions). ---
    @SuppressWarnings("HardwareIds")
    private fun identity(context: Context, info: JSONObject) {
        // Without a TelephonyManager the whole identity section is skipped, including the
        // ANDROID_ID and serial reads that do not need it.
        val tm = context.getSystemService(TelephonyManager::class.java) ?: return
        // If activeModemCount throws, one slot is assumed.
        val slots = runCatching { tm.activeModemCount }.getOrNull() ?: 1
        // The slot count is clamped to 1..4. A reported 0 still reads slot 0, and a reported 6
        // reads only four slots.
        for (slot in 0 until slots.coerceIn(1, 4)) {
            // Slot 0 keeps the plain key and later slots get a 1-based suffix. With two modems the
            // keys are imei and imei_2 (and meid, meid_2).
            val suffix = if (slot == 0) "" else "_${slot + 1}"
            runCatching { tm.getImei(slot) }.getOrNull()
                ?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" }
                ?.let { info.put("imei$suffix", it) }
            runCatching { tm.getMeid(slot) }.getOrNull()
                ?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" }
                ?.let { info.put("meid$suffix", it) }
        }
        // read trims the value and turns empty, "unknown" and thrown exceptions into an absent
        // key.
        read { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }
            ?.let { info.put("android_id", it) }
        // Build.getSerial può lanciare o restituire "unknown": read() scarta
        // entrambi i casi invece di consegnare un valore inutile.
        read { @Suppress("DEPRECATION") Build.getSerial() }?.let { info.put("hardware_serial", it) }
        // Nome dispositivo impostato dall'utente, se presente.
        read { Settings.Global.getString(context.contentResolver, "device_name") }
            ?.let { info.put("device_label", it) }
    }

    // --- Telefonia / rete / SIM: in larga parte dietro la permission gate. ---
    @SuppressWarnings("HardwareIds")
    private fun telephony(context: Context, info: JSONObject) {
        val tm = context.getSystemService(TelephonyManager::class.java) ?: return
        // If reading simState throws, SIM_STATE_UNKNOWN is used, so sim_state is always present
        // and at worst "unknown".
        info.put("sim_state", simState(runCatching { tm.simState }.getOrDefault(TelephonyManager.SIM_STATE_UNKNOWN)))
        // Rete visibile (funziona anche senza permission).
        runCatching { tm.networkOperatorName }.getOrNull()
            ?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" }
            ?.let { info.put("network_operator", it) }
        // The MCC/MNC of the registered network as one string. It is kept apart from the per-SIM
        // mcc_mnc read later.
        runCatching { tm.networkOperator }.getOrNull()
            ?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" }
            ?.let { info.put("network_mcc_mnc", it) }
        runCatching { tm.networkCountryIso }.getOrNull()
            ?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" }
            ?.let { info.put("network_country", it.uppercase(Locale.ROOT)) }
        // put sits inside runCatching, so an exception from isNetworkRoaming leaves roaming absent
        // rather than false.
        runCatching { info.put("roaming", tm.isNetworkRoaming) }
        // networkGeneration returns null for codes it does not list, so mobile_network is omitted
        // instead of being written as "unknown".
        runCatching { networkGeneration(tm.dataNetworkType) }.getOrNull()
            ?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" }
            ?.let { info.put("mobile_network", it) }
        // The level is a small bucket index, unlike the raw dBm value below.
        runCatching { tm.signalStrength?.level }.getOrNull()
            ?.let { info.put("mobile_signal_level", it) }
        runCatching {
            // Only the first cell's strength is used, and Int.MAX_VALUE is treated as no reading.
            tm.signalStrength?.cellSignalStrengths?.firstOrNull()?.dbm?.takeIf { it != Int.MAX_VALUE }
        }.getOrNull()?.let { info.put("mobile_signal_dbm", it) }
        // As with roaming, any exception leaves mobile_data_enabled absent.
        runCatching { info.put("mobile_data_enabled", tm.isDataEnabled) }

        // Per-SIM via SubscriptionManager (tutte le SIM, dual & eSIM).
        val subs = runCatching {
            // A thrown exception or a null list both become an empty list. That sends control to
            // the single-SIM fallback below.
            context.getSystemService(SubscriptionManager::class.java).activeSubscriptionInfoList
        }.getOrNull().orEmpty()
        val sims = JSONArray()
        for (sub in subs) {
            // simSlotIndex is 0-based, so the first physical slot is reported as 1.
            val entry = JSONObject().put("slot", sub.simSlotIndex + 1)
            runCatching { sub.carrierName?.toString() }.getOrNull()
                ?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" }
                ?.let { entry.put("carrier", it) }
            runCatching { sub.displayName?.toString() }.getOrNull()
                ?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" }
                ?.let { entry.put("name", it) }
            runCatching { sub.countryIso }.getOrNull()
                ?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" }
                ?.let { entry.put("country", it.uppercase(Locale.ROOT)) }
            // Identità di rete di questa SIM: ICCID, numero (gated), MCC/MNC,
            // roaming. L'IMSI viene da TelephonyManager.createForSubscriptionId
            // (gated: READ_PHONE_STATE).
            runCatching { sub.iccId }.getOrNull()
                ?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" }
                ?.let { entry.put("iccid", it) }
            // The API 33+ lookup is tried first. When it returns null, the number stored on the
            // SubscriptionInfo is used instead.
            runCatching { phoneNumber(context, sub.subscriptionId) ?: sub.number }.getOrNull()
                ?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" }
                ?.let { entry.put("number", it) }
            runCatching {
                // Below API 29, or without MCC or MNC, this yields null and mcc_mnc is omitted.
                // Otherwise MCC and MNC are concatenated, e.g. "001" + "01" → "00101".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) sub.mccString?.let { mcc -> sub.mncString?.let { mcc + it } }
                else null
            }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" }
                ?.let { entry.put("mcc_mnc", it) }
            // The value is true only when data roaming equals DATA_ROAMING_ENABLE.
            runCatching { entry.put("roaming", sub.dataRoaming == SubscriptionManager.DATA_ROAMING_ENABLE) }
            runCatching { entry.put("embedded", sub.isEmbedded) }
            runCatching {
                // A TelephonyManager bound to this subscription, so each SIM reports its own
                // subscriberId as imsi.
                tm.createForSubscriptionId(sub.subscriptionId).subscriberId
            }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" }
                ?.let { entry.put("imsi", it) }
            // Every active subscription gets an entry, even if only slot and the boolean fields
            // could be read.
            sims.put(entry)
        }
        // The per-SIM array and the legacy top-level keys are filled from the same data, so they
        // agree on the first SIM.
        if (sims.length() > 0) {
            info.put("sims", sims)
            // Retro-compatibilità: prima SIM nei campi storici.
            sims.getJSONObject(0).let { first ->
                first.optString("number").takeIf { it.isNotBlank() }?.let { info.put("phone_number", it) }
                // optString gives "" for an absent key, and isNotBlank skips it, so missing SIM
                // fields add no top-level key.
                first.optString("iccid").takeIf { it.isNotBlank() }?.let { info.put("iccid", it) }
                first.optString("carrier").takeIf { it.isNotBlank() }?.let { info.put("sim_operator", it) }
            }
        } else {
            // Fallback single-SIM via TelephonyManager (non dual).
            runCatching { tm.line1Number }.getOrNull()
                ?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" }
                ?.let { info.put("phone_number", it) }
            // This fallback runs only when no subscription was listed. It reads the default line
            // through the shared TelephonyManager.
            runCatching { tm.simOperatorName }.getOrNull()
                ?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" }
                ?.let { info.put("sim_operator", it) }
            runCatching { tm.simSerialNumber }.getOrNull()
                ?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" }
                ?.let { info.put("iccid", it) }
        }
    }

    /** Numero SIM via SubscriptionManager (solo Android 13+, altrimenti null).
     *  Richiede la permission READ_PHONE_NUMBERS (concessa in ensurePermissions). */
    @SuppressWarnings("HardwareIds")
    private fun phoneNumber(context: Context, subId: Int): String? {
        // Below Android 13 this returns null, so the caller falls back to SubscriptionInfo.number.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null
        @Suppress("DEPRECATION")
        return context.getSystemService(SubscriptionManager::class.java).getPhoneNumber(subId)
    }

    // --- Hardware / diagnostica ---
    private fun hardware(context: Context, info: JSONObject) {
        // These Build values are written as-is, without the blank or "unknown" filtering used
        // elsewhere.
        info.put("brand", Build.BRAND)
        info.put("product", Build.PRODUCT)
        info.put("hardware", Build.HARDWARE)
        info.put("board", Build.BOARD)

        // Only the first supported ABI is kept. With an empty ABI list the value passed to put is
        // null.
        info.put("cpu_abi", Build.SUPPORTED_ABIS.firstOrNull())
        info.put("cpu_cores", Runtime.getRuntime().availableProcessors())
        // Modello del chip (Android 12+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // When SOC_MANUFACTURER is "unknown", the soc key is omitted. Otherwise manufacturer
            // and model are joined with a space.
            runCatching { Build.SOC_MANUFACTURER.takeIf { it != "unknown" }?.let { "$it ${Build.SOC_MODEL}" } }
                .getOrNull()
                ?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" }
                ?.let { info.put("soc", it) }
        }

        // RAM
        val activityManager = context.getSystemService(ActivityManager::class.java)
        val memInfo = ActivityManager.MemoryInfo()
        // getMemoryInfo fills memInfo in place. Both values are then truncated to MB, e.g.
        // 4,294,967,296 bytes becomes 4096.
        activityManager.getMemoryInfo(memInfo)
        info.put("ram_total_mb", memInfo.totalMem / MB)
        info.put("ram_free_mb", memInfo.availMem / MB)

        // Storage interno
        val stat = StatFs(Environment.getDataDirectory().path)
        // Only the total size of the data partition is reported, not the free space.
        info.put("storage_total_mb", stat.totalBytes / MB)

        // Display
        val metrics = context.resources.displayMetrics
        // Raw pixel size and density, e.g. "1080x2400 @ 420 dpi".
        info.put("screen", "${metrics.widthPixels}x${metrics.heightPixels} @ ${metrics.densityDpi} dpi")

        // Batteria / alimentazione (sticky broadcast — non serve registrare).
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        if (battery != null) {
            // A missing health extra defaults to 0, which maps to "unknown".
            info.put("battery_health", batteryHealth(battery.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)))
            // Int.MIN_VALUE marks a missing extra. Otherwise the value is divided by 10, e.g. 315
            // becomes 31.5.
            battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                .takeIf { it != Int.MIN_VALUE }?.let { info.put("battery_temperature_c", it / 10.0) }
            // Voltage is kept only when positive, so a missing extra (0) is omitted.
            battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
                .takeIf { it > 0 }?.let { info.put("battery_voltage_mv", it) }
            battery.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)?.takeIf { it.isNotBlank() }
                ?.let { info.put("battery_technology", it) }
            // Cicli di carica (Android 14+, API 34): indicatore diretto di
            // usura della batteria.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // The extra is read by its string name. The -1 default means absent, and any
                // negative value is omitted.
                val cycles = battery.getIntExtra("android.os.extra.CYCLE_COUNT", -1)
                if (cycles >= 0) info.put("battery_cycles", cycles)
            }
            // A missing extra defaults to 0, which falls through to "battery".
            info.put("power_source", powerSource(battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)))
        }
    }

    // --- Sistema: identità di versione, tempo, stato sicurezza. ---
    private fun system(context: Context, info: JSONObject) {
        info.put("build_fingerprint", Build.FINGERPRINT)
        // Build.DISPLAY is stored under build_number.
        info.put("build_number", Build.DISPLAY)
        info.put("security_patch", Build.VERSION.SECURITY_PATCH)
        info.put("bootloader", Build.BOOTLOADER)
        // The os.version property goes through read, so blank or "unknown" values are dropped.
        read { System.getProperty("os.version") }?.let { info.put("kernel", it) }
        // Whole hours since boot, truncated, e.g. 9,000,000 ms gives 2.
        info.put("uptime_hours", SystemClock.elapsedRealtime() / 3_600_000)
        info.put("locale", Locale.getDefault().toLanguageTag())
        info.put("device_time_zone", TimeZone.getDefault().id)
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        // The encryption field is not wrapped, so an exception here stops the rest of the system
        // section and propagates out of collect.
        info.put("encryption", encryption(dpm.storageEncryptionStatus))
        runCatching { info.put("screen_lock", context.getSystemService(KeyguardManager::class.java).isDeviceSecure) }
        runCatching {
            // Each Settings.Global flag counts as true only when it equals 1. The second argument
            // is the default used when the setting is missing.
            info.put("adb_enabled", Settings.Global.getInt(context.contentResolver, "adb_enabled", 0) == 1)
        }
        runCatching {
            info.put(
                "developer_options",
                Settings.Global.getInt(context.contentResolver, "development_settings_enabled", 0) == 1,
            )
        }
        runCatching {
            // Unlike the flags above, a missing auto_time setting defaults to 1 and so reports
            // true.
            info.put("auto_time", Settings.Global.getInt(context.contentResolver, "auto_time", 1) == 1)
        }
        runCatching {
            // If the package is not installed, getPackageInfo throws and play_services is left
            // out.
            info.put(
                "play_services",
                context.packageManager.getPackageInfo("com.google.android.gms", 0).versionName,
            )
        }
        // Package che detiene il ruolo di device owner tra gli admin attivi.
        runCatching {
            // Active admins are checked in list order, and the first one that is device owner
            // wins. With none, or a null admin list, the value is "".
            val owner = dpm.activeAdmins
                ?.map { it.packageName }
                ?.firstOrNull { dpm.isDeviceOwnerApp(it) }
                ?: ""
            info.put("device_owner_package", owner)
        }
    }

    /**
     * Reads addresses and Wi-Fi link data. The MAC address comes only from the device-owner API,
     * and the Wi-Fi block runs only when the Telemetry helper reports a Wi-Fi connection.
     */
    @SuppressWarnings("HardwareIds")
    private fun network(context: Context, info: JSONObject) {
        // IP locale IPv4 della rete attiva (Wi-Fi o mobile).
        runCatching {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            // Takes the first address of the active network that is IPv4 and not loopback. IPv6
            // addresses are skipped entirely.
            cm.getLinkProperties(cm.activeNetwork)?.linkAddresses
                ?.map { it.address }
                ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                ?.hostAddress
        }.getOrNull()?.let { info.put("local_ip", it) }

        // MAC Wi-Fi: leggibile tramite DevicePolicyManager solo come device owner.
        runCatching {
            val dpm = context.getSystemService(DevicePolicyManager::class.java)
            // Outside device-owner mode the value is null, so wifi_mac is omitted without calling
            // the restricted API.
            if (dpm.isDeviceOwnerApp(context.packageName)) {
                dpm.getWifiMacAddress(AdminReceiver.component(context))
            } else {
                null
            }
        }.getOrNull()
            ?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" }
            ?.let { info.put("wifi_mac", it) }

        // All Wi-Fi fields depend on this classification. On a mobile network none of them are
        // written.
        if (Telemetry.networkType(context) == "wifi") {
            // applicationContext: il Wi-Fi non usa il context visuale.
            val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
            @Suppress("DEPRECATION")
            val conn = wifi.connectionInfo
            // A BSSID equal to this fixed value is treated as absent, like a null one.
            val bssid = conn.bssid?.takeIf { it != "02:00:00:00:00:00" }
            if (bssid != null) info.put("wifi_bssid", bssid)
            // Frequenza dell'AP (MHz) e velocità del link.
            info.put("wifi_frequency_mhz", conn.frequency)
            // Frequency and link speed are written unfiltered, whatever values connectionInfo
            // returns.
            info.put("wifi_link_mbps", conn.linkSpeed)
        }
    }

    /** Lettura best-effort: swallow SecurityException e blank→assente (mai stringa vuota). */
    private fun read(block: () -> String?): String? =
        runCatching { block() }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" }

    /**
     * SIM states not listed here, including SIM_STATE_UNKNOWN, become "unknown".
     */
    private fun simState(state: Int): String = when (state) {
        TelephonyManager.SIM_STATE_READY -> "ready"
        TelephonyManager.SIM_STATE_ABSENT -> "absent"
        TelephonyManager.SIM_STATE_PIN_REQUIRED -> "pin_required"
        TelephonyManager.SIM_STATE_PUK_REQUIRED -> "puk_required"
        TelephonyManager.SIM_STATE_NETWORK_LOCKED -> "network_locked"
        TelephonyManager.SIM_STATE_NOT_READY -> "not_ready"
        TelephonyManager.SIM_STATE_PERM_DISABLED -> "disabled"
        TelephonyManager.SIM_STATE_CARD_IO_ERROR -> "error"
        else -> "unknown"
    }

    /** Generazione di rete dai codici TelephonyManager.NETWORK_TYPE_*. */
    private fun networkGeneration(type: Int): String? = when (type) {
        // GSM-family and CDMA codes map to 2G. The caller writes the result only when it is
        // non-null.
        TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
        TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> "2G"
        TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
        TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA,
        TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
        TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3G"
        // IWLAN (cellular over Wi-Fi) is grouped with LTE as 4G.
        TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> "4G"
        TelephonyManager.NETWORK_TYPE_NR -> "5G"
        else -> null // NETWORK_TYPE_UNKNOWN o codici sconosciuti
    }

    /**
     * A missing extra (0) and any unlisted health code both become "unknown".
     */
    private fun batteryHealth(health: Int): String = when (health) {
        BatteryManager.BATTERY_HEALTH_GOOD -> "good"
        BatteryManager.BATTERY_HEALTH_OVERHEAT -> "overheat"
        BatteryManager.BATTERY_HEALTH_DEAD -> "dead"
        BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "over_voltage"
        BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "failure"
        BatteryManager.BATTERY_HEALTH_COLD -> "cold"
        else -> "unknown"
    }

    /**
     * Plugged values not listed here, including 0 for unplugged, become "battery".
     */
    private fun powerSource(plugged: Int): String = when (plugged) {
        BatteryManager.BATTERY_PLUGGED_AC -> "ac"
        BatteryManager.BATTERY_PLUGGED_USB -> "usb"
        BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
        BatteryManager.BATTERY_PLUGGED_DOCK -> "dock"
        else -> "battery"
    }

    /**
     * Both ACTIVE_PER_USER and ACTIVE collapse to "active", so the output cannot tell them apart.
     * ACTIVE_DEFAULT_KEY stays separate as "default_key".
     */
    private fun encryption(status: Int): String = when (status) {
        DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED -> "unsupported"
        DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE -> "inactive"
        DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER -> "active"
        DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE -> "active"
        DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY -> "default_key"
        else -> "unknown"
    }
}
