package com.selnotra.app.domain

/**
 * Zeitlich begrenzte Login-Sperre nach wiederholten Fehlversuchen.
 */
object LoginThrottle {
    /** Anzahl erlaubter Fehlversuche ohne Wartezeit. */
    const val FREE_ATTEMPTS = 5

    private const val BASE_SECONDS = 30L            // Wartezeit beim ersten Überschreiten
    private const val MAX_SECONDS = 900L            // Obergrenze: 15 min

    /** Wartezeit in Sekunden für die gegebene Zahl aufeinanderfolgender Fehlversuche. */
    fun lockSeconds(failures: Int): Long {
        if (failures < FREE_ATTEMPTS) return 0L
        // Capping the shift at 10 keeps large failure counts from shifting the Long past its
        // width. 30 shl 10 is already far above the cap.
        val step = minOf(failures - FREE_ATTEMPTS, 10)
        // 5 failures wait 30 s, 6 wait 60, 9 wait 480, and 10 or more wait 900.
        return minOf(BASE_SECONDS shl step, MAX_SECONDS)
    }

    /** Verbleibende Sperrdauer in Sekunden (aufgerundet) – 0, wenn keine Sperre aktiv ist. */
    fun remainingSeconds(lockedUntilMs: Long, nowMs: Long): Long =
        if (lockedUntilMs <= nowMs) 0L else (lockedUntilMs - nowMs + 999L) / 1000L

    /**
     * Ein Inhaber-PIN darf nur angelegt werden, wenn es keinen aktiven Inhaber gibt.
     */
    fun mayCreateOwnerPin(users: List<AppUser>): Boolean =
        users.none { it.role == AppUserRole.OWNER && it.active }
}
