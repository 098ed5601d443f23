package com.melrora.wallet.ui.common

/**
 * Pure broad-unit buckets for "time ago" labels — no i18n, no Android dependencies, so the
 * bucketing logic is unit-testable on the JVM.
 */
object RelativeTime {
    private const val MINUTE = 60_000L
    private const val HOUR = 3_600_000L
    private const val DAY = 86_400_000L

    fun elapsed(millis: Long): Elapsed {
        // Negative spans, such as a future timestamp, count as zero.
        val ms = millis.coerceAtLeast(0L)
        return when {
            // Anything under a minute reads as 1 minute, never 0.
            ms < HOUR -> Elapsed(maxOf(ms / MINUTE, 1L), ElapsedUnit.MINUTES)
            ms < DAY -> Elapsed(ms / HOUR, ElapsedUnit.HOURS)
            ms < 7 * DAY -> Elapsed(ms / DAY, ElapsedUnit.DAYS)
            ms < 30 * DAY -> Elapsed(ms / (7 * DAY), ElapsedUnit.WEEKS)
            // Months are 30 days, so 59 days gives 1 month.
            ms < 365 * DAY -> Elapsed(ms / (30 * DAY), ElapsedUnit.MONTHS)
            else -> Elapsed(ms / (365 * DAY), ElapsedUnit.YEARS)
        }
    }
}
