package it.dorledor.fleetagent

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

/**
 * Watchdog della foreground service: heartbeat periodico di JobScheduler che ogni
 * 15 minuti riavvia il servizio, se l'agent è configurato.
 */
class WatchdogJob : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        if (AgentPrefs(this).isConfigured) {
            AgentService.start(this)
        }
        // Returning false tells JobScheduler the work is already done, so jobFinished is never
        // called; the job only starts the service.
        return false // Lavoro terminato subito
    }

    /**
     * Returning true asks JobScheduler to reschedule the job if the system stops it early.
     */
    override fun onStopJob(params: JobParameters?) = true

    companion object {
        private const val JOB_ID = 42

        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            // Scheduling the same ID again would replace the pending job and restart its period,
            // so an existing job is left untouched.
            if (scheduler.getPendingJob(JOB_ID) != null) return
            scheduler.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(context, WatchdogJob::class.java))
                    .setPeriodic(15 * 60_000L)
                    .setPersisted(true) // sopravvive al riavvio del device
                    .build(),
            )
        }
    }
}
