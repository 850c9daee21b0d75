package it.dorledor.fleetagent

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PersistableBundle
import it.dorledor.fleetagent.provisioning.PolicyComplianceActivity

/**
 * DeviceAdminReceiver dell'agente: riceve l'attivazione dell'admin e la fine
 * del provisioning, e in entrambi i casi avvia il servizio.
 */
class AdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        // Admin attivato: avvia il servizio.
        AgentService.start(context)
    }

    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        // Provisioning completato (QR): leggi la config e parti.
        val extras = intent.getParcelableExtra<PersistableBundle>(
            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE
        )
        // Configuration is stored before the service starts, so the service finds the new server
        // and token on its first run.
        applyProvisioningExtras(context, extras)
        AgentService.start(context)

        // Mostra la schermata di conformità, solo sotto Android 12.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // A receiver is not an Activity, so NEW_TASK is required to start an activity from
            // this context.
            context.startActivity(
                Intent(context, PolicyComplianceActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    companion object {
        fun component(context: Context): ComponentName =
            ComponentName(context, AdminReceiver::class.java)

        /** Estrae URL server e token dagli extras del codice QR di provisioning. */
        fun applyProvisioningExtras(context: Context, extras: PersistableBundle?) {
            val server = extras?.getString("server_url")
            val token = extras?.getString("enrollment_token")
            // Both server URL and token must be non-blank, otherwise nothing is written and any
            // earlier configuration stays. Organization is optional and may be null.
            if (!server.isNullOrBlank() && !token.isNullOrBlank()) {
                AgentPrefs(context).configure(server, token, extras?.getString("organization"))
                EventLog(context).info("agent.provisioned", "Configurazione ricevuta dal QR per $server")
            }
        }
    }
}
