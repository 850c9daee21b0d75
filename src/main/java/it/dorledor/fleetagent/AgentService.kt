package it.dorledor.fleetagent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import it.dorledor.fleetagent.ui.ConnectionState
import it.dorledor.fleetagent.ui.RelativeTime

/**
 * Servizio in primo piano che tiene vivo il ciclo di sincronizzazione: un solo thread di lavoro
 * esegue [SyncEngine.runCycle], poi riprogramma il ciclo successivo dopo l'intervallo di
 * [SyncPacing]; se il ciclo chiede un seguito rapido, lo esegue subito.
 */
class AgentService : Service() {

    private lateinit var worker: HandlerThread
    private lateinit var handler: Handler
    private lateinit var engine: SyncEngine
    private lateinit var prefs: AgentPrefs

    private val cycle = Runnable { runCycle(force = false) }

    override fun onCreate() {
        super.onCreate()
        prefs = AgentPrefs(this)
        engine = SyncEngine(this)
        worker = HandlerThread("agent-sync").apply { start() }
        handler = Handler(worker.looper)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_SERVICE, getString(R.string.channel_service), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.channel_service_desc) },
        )
        startForeground(NOTIFICATION_ID, notification())
        WatchdogJob.schedule(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val force = intent?.getBooleanExtra(EXTRA_FORCE, false) ?: false
        // A plain start keeps a cycle already scheduled; syncNow replaces it with one right away.
        if (intent?.action == ACTION_SYNC || !handler.hasCallbacks(cycle)) {
            handler.removeCallbacks(cycle)
            handler.post { runCycle(force) }
        }
        return START_STICKY
    }

    private fun runCycle(force: Boolean) {
        handler.removeCallbacks(cycle)
        syncing = true
        val followUp = try {
            engine.runCycle(force)
        } finally {
            syncing = false
        }
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification())
        if (followUp) handler.post { runCycle(force = false) }
        else handler.postDelayed(cycle, SyncPacing.heartbeatSeconds(this, prefs) * 1000L)
    }

    private fun notification(): Notification {
        val now = System.currentTimeMillis()
        val text = when {
            !prefs.isConfigured -> getString(R.string.service_not_enrolled)
            !prefs.isEnrolled -> getString(R.string.service_enrolling)
            prefs.lastSyncAt > 0 && now - prefs.lastSyncAt > ConnectionState.staleAfterMs(prefs.heartbeatSeconds) ->
                getString(R.string.service_stale, RelativeTime.format(this, prefs.lastSyncAt, now))
            else -> getString(R.string.service_running, EnrollmentInput.host(prefs.serverUrl))
        }
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_agent)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        worker.quitSafely()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_SERVICE = "service"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_SYNC = "it.dorledor.fleetagent.SYNC"
        private const val EXTRA_FORCE = "force"

        /** True while a cycle runs; the dashboard shows it as Syncing. */
        @Volatile
        var syncing = false
            private set(value) {
                field = value
                onSyncingChanged?.invoke()
            }

        /** Called on the sync thread when [syncing] changes; the resumed dashboard redraws on it. */
        @Volatile
        var onSyncingChanged: (() -> Unit)? = null

        fun start(context: Context) {
            context.startForegroundService(Intent(context, AgentService::class.java))
        }

        fun syncNow(context: Context, force: Boolean = true) {
            context.startForegroundService(
                Intent(context, AgentService::class.java).setAction(ACTION_SYNC).putExtra(EXTRA_FORCE, force),
            )
        }
    }
}
