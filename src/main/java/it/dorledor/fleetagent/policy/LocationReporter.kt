package it.dorledor.fleetagent.policy

import android.content.Context
import android.location.Location
import android.location.LocationManager
import it.dorledor.fleetagent.AgentPrefs
import org.json.JSONObject

/**
 * Posizione per l'heartbeat: l'ultima nota al sistema, solo se la policy la chiede
 * ("location_tracking") e se dall'ultimo invio è passato "location_interval_minutes".
 */
class LocationReporter(private val context: Context, private val prefs: AgentPrefs) {

    fun collect(settings: JSONObject?): JSONObject? {
        if (settings == null || !settings.optBoolean("location_tracking")) return null
        val now = System.currentTimeMillis()
        val interval = settings.optInt("location_interval_minutes", 15).coerceAtLeast(1) * 60_000L
        if (now - prefs.lastLocationAt < interval) return null
        val lm = context.getSystemService(LocationManager::class.java)
        // The freshest fix among the enabled providers; none means nothing to send yet.
        val best: Location = lm.getProviders(true)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time } ?: return null
        prefs.lastLocationAt = now
        return JSONObject()
            .put("lat", best.latitude)
            .put("lon", best.longitude)
            .put("accuracy", best.accuracy.toDouble())
            .put("time", best.time)
    }
}
