/*
 * Once the agent is configured, restarts AgentService for any delivered broadcast, and only for
 * ACTION_BOOT_COMPLETED also reopens the apps in the stored policy flagged "run_at_boot".
 */
package it.dorledor.fleetagent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

/** Al boot riaccende il servizio e riapre le app della policy marcate "run_at_boot". */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = AgentPrefs(context)
        if (!prefs.isConfigured) return
        AgentService.start(context)
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        // The return leaves onReceive when no policy is stored; unparsable JSON or a missing
        // "apps" array gives an empty list, so nothing is launched.
        val apps = runCatching {
            JSONObject(prefs.policyJson ?: return).optJSONArray("apps") ?: JSONArray()
        }.getOrDefault(JSONArray())
        for (i in 0 until apps.length()) {
            val app = apps.getJSONObject(i)
            if (!app.optBoolean("run_at_boot")) continue
            // Apps with no launcher activity are skipped.
            val launch = context.packageManager.getLaunchIntentForPackage(app.getString("package"))
                ?: continue
            // NEW_TASK is needed to start an activity from a receiver's context; a failure for one
            // app does not stop the loop.
            runCatching { context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
    }
}
