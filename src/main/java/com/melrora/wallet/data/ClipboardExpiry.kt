package com.melrora.wallet.data

/**
 * Decides whether the app-wide clipboard auto-expiry should clear the
 * clipboard or leave it alone. Pure — no UI/IO.
 *
 * We clear only when the clipboard still holds the clip WE wrote: marked,
 * with the same label and, when we recorded one, the same timestamp.
 * An unmarked clip is never matched.
 */
object ClipboardExpiry {
    /** What the clipboard held when WE last wrote it. */
    data class OwnClip(val label: String, val timestampMillis: Long?)

    /** A read-only peek at the clipboard. */
    data class ClipSnapshot(
        val label: String?,
        val timestampMillis: Long,
        val marked: Boolean,
    )

    enum class TimerOutcome {
        /** Ours and untouched — clear the clipboard. */
        CLEAR,

        /** Another clip arrived — drop the pending clear. */
        FORGET,

        /** Peek unavailable — leave the timer armed and retry. */
        DEFER,
    }

    /** True iff [current] is marked, has [own]'s label and, when [own] has a
     * timestamp, the same timestamp. */
    fun isOurs(
        own: OwnClip,
        current: ClipSnapshot,
    ): Boolean =
        current.marked &&
            current.label == own.label &&
            when (own.timestampMillis) {
                // With no recorded timestamp, mark and label alone decide, so any later marked
                // clip with the same label also counts as ours.
                null -> true
                else -> own.timestampMillis == current.timestampMillis
            }

    /**
     * Timer-fire verdict, given the clipboard now ([current] null = peek
     * failed): DEFER when the peek failed, CLEAR when the clip is still ours,
     * FORGET otherwise.
     */
    fun whenTimerFires(
        own: OwnClip,
        current: ClipSnapshot?,
    ): TimerOutcome =
        when {
            // This is checked first so a failed peek is never read as a foreign clip, which would
            // drop the pending clear.
            current == null -> TimerOutcome.DEFER
            isOurs(own, current) -> TimerOutcome.CLEAR
            else -> TimerOutcome.FORGET
        }

    /** Focus-read verdict, [own] null when WE hold no clipboard. With [own], clears
     * only our clip, once the expiry is due or the clip is at least 60 s old. Without
     * it, clears a marked clip at least 60 s old. */
    fun clearOnFocus(
        own: OwnClip?,
        expiryDue: Boolean,
        current: ClipSnapshot,
        nowMillis: Long,
    ): Boolean =
        when {
            // Age comes from the clip's own timestamp. For example, a clip written at 10_000 and
            // read at 70_000 ms is exactly 60 s old and clears. If now is earlier than the
            // timestamp, the age is negative and nothing clears.
            own != null -> isOurs(own, current) && (expiryDue || nowMillis - current.timestampMillis >= SensitiveClipboard.CLEAR_AFTER_MILLIS)
            else -> current.marked && nowMillis - current.timestampMillis >= SensitiveClipboard.CLEAR_AFTER_MILLIS
        }
}
