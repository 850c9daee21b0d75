/*
 * Collapses configuration, enrollment, error, syncing and last-sync time into one status, checked
 * top to bottom so the first match wins.
 */
package it.dorledor.fleetagent.ui

enum class ConnectionState {
    Enrolling, Syncing, Error, Stale, Online;

    companion object {
        fun resolve(
            isConfigured: Boolean, isEnrolled: Boolean, hasError: Boolean,
            isSyncing: Boolean, lastSyncAt: Long, heartbeatSeconds: Int, now: Long,
        ): ConnectionState = when {
            isConfigured && !isEnrolled && !hasError -> Enrolling
            isSyncing -> Syncing
            hasError -> Error
            // A lastSyncAt of zero never reads as stale; a 60 s heartbeat gives a 900000 ms
            // threshold.
            lastSyncAt > 0 && now - lastSyncAt > staleAfterMs(heartbeatSeconds) -> Stale
            else -> Online
        }

        /** Two heartbeat intervals, never less than fifteen minutes. */
        fun staleAfterMs(heartbeatSeconds: Int) = maxOf(heartbeatSeconds * 2L, 15 * 60L) * 1000L
    }
}
