package it.dorledor.fleetagent.policy

import java.util.Locale

/**
 * Regole anti brute-force del PIN kiosk: dopo [MAX_ATTEMPTS] errori il tastierino si blocca,
 * e ogni ulteriore errore raddoppia il blocco fino a [MAX_LOCK_MS].
 */
object PinLockout {
    const val MAX_ATTEMPTS = 5
    private const val BASE_LOCK_MS = 30_000L
    private const val MAX_LOCK_MS = 60 * 60_000L

    data class State(val failures: Int, val lockUntil: Long) {
        fun isLocked(now: Long): Boolean = now < lockUntil
        val remainingAttempts: Int get() = (MAX_ATTEMPTS - failures).coerceAtLeast(0)
    }

    fun onFailure(state: State, now: Long): State {
        val failures = state.failures + 1
        if (failures < MAX_ATTEMPTS) return State(failures, state.lockUntil)
        val lock = BASE_LOCK_MS shl (failures - MAX_ATTEMPTS).coerceAtMost(7)
        return State(failures, now + lock.coerceAtMost(MAX_LOCK_MS))
    }

    /** Tempo residuo come "m:ss", arrotondato al secondo superiore. */
    fun countdown(ms: Long): String {
        val seconds = (ms.coerceAtLeast(0) + 999) / 1000
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
    }
}
