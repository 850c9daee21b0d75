package it.dorledor.fleetagent.apps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import it.dorledor.fleetagent.R

/**
 * Installazione senza Device Owner: serve la conferma dell'utente. Si prova ad aprire
 * subito la schermata di conferma e in ogni caso si pubblica una notifica ad alta
 * priorità che la riapre.
 */
object InstallPrompt {

    fun show(context: Context, packageName: String, label: String, confirm: Intent) {
        // The caller may be a receiver rather than an Activity, so the confirmation screen needs
        // its own task.
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Tentativo diretto: un eventuale errore viene ignorato, resta la notifica.
        runCatching { context.startActivity(confirm) }
        val channelId = "updates"
        val nm = context.getSystemService(NotificationManager::class.java)
        // This runs on every prompt; an existing channel keeps its importance, and only its name
        // and description are refreshed.
        nm.createNotificationChannel(
            NotificationChannel(
                channelId,
                context.getString(R.string.channel_updates),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = context.getString(R.string.channel_updates_desc) },
        )
        // The package's hash is the notification ID, so a newer prompt for the same package
        // replaces the older one and dismiss can find it.
        nm.notify(
            packageName.hashCode(),
            Notification.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_agent)
                .setColor(context.getColor(R.color.accent_control))
                .setContentTitle(context.getString(R.string.install_prompt_title))
                .setContentText(context.getString(R.string.install_prompt_body, label))
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setAutoCancel(true)
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        packageName.hashCode(),
                        confirm,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
                .build(),
        )
    }

    fun dismiss(context: Context, packageName: String) {
        // The ID must match the one computed in show.
        context.getSystemService(NotificationManager::class.java)
            .cancel(packageName.hashCode())
    }
}
