package com.melrora.wallet.data

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Copies secrets to the clipboard marked as sensitive and clears them after
 * [CLEAR_AFTER_MILLIS]. The decisions on when to clear are made by [ClipboardExpiry].
 */
class SensitiveClipboard(
    context: Context,
    private val scope: CoroutineScope,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val manager =
        context.applicationContext.getSystemService(ClipboardManager::class.java)
    private var own: ClipboardExpiry.OwnClip? = null
    private var expiryDue = false
    private var clearJob: Job? = null

    fun copy(label: String, text: String) {
        // Without a clipboard service nothing is copied and no clear is scheduled.
        manager ?: return
        val clip = ClipData.newPlainText(label, text)
        clip.description.extras = PersistableBundle().apply {
            // This key matches the platform's sensitive-content extra, so systems that honour it
            // hide the preview, and the literal avoids needing the newer constant.
            putBoolean(EXTRA_IS_SENSITIVE_COMPAT, true)
            // This marks the clip as ours, so snapshot can later tell it apart from a copy made
            // elsewhere.
            putBoolean(EXTRA_EXPIRING, true)
        }
        manager.setPrimaryClip(clip)
        // Only record the clip timestamp when our marked copy is what the clipboard shows.
        val copiedAt = snapshot()
            ?.takeIf { it.marked && it.label == label }
            ?.timestampMillis
        own = ClipboardExpiry.OwnClip(label, copiedAt)
        expiryDue = false

        // A newer copy supersedes any pending clear.
        clearJob?.cancel()
        clearJob = scope.launch {
            delay(CLEAR_AFTER_MILLIS)
            clearJob = null
            onTimer()
        }
    }

    private fun onTimer() {
        val owned = own ?: return
        when (ClipboardExpiry.whenTimerFires(owned, snapshot())) {
            ClipboardExpiry.TimerOutcome.CLEAR -> {
                clear()
                own = null
            }
            ClipboardExpiry.TimerOutcome.FORGET -> own = null
            // The decision is left to the next sweep through expiryDue.
            ClipboardExpiry.TimerOutcome.DEFER -> expiryDue = true
        }
    }

    /**
     * Call when the app foregrounds: clears the clipboard if [ClipboardExpiry.clearOnFocus]
     * says so, then forgets the recorded copy.
     */
    fun sweep() {
        // A pending timer handles the clip itself.
        if (clearJob?.isActive == true) return
        val current = snapshot()
        if (current == null) {
            // This is false only when the manager reports no clip. A null manager or a denied read
            // keeps the record for a later sweep.
            if (manager?.hasPrimaryClip() == false) {
                // Clipboard is empty: forget the recorded copy.
                own = null
                expiryDue = false
            }
            return
        }
        if (ClipboardExpiry.clearOnFocus(own, expiryDue, current, now())) clear()
        // The record is dropped after any readable check, whether or not the clipboard was
        // cleared.
        own = null
        expiryDue = false
    }

    /**
     * Null covers a missing manager, an empty clipboard and a denied read alike.
     */
    private fun snapshot(): ClipboardExpiry.ClipSnapshot? = try {
        val description = manager?.primaryClipDescription
        description?.let {
            ClipboardExpiry.ClipSnapshot(
                label = it.label?.toString(),
                timestampMillis = it.timestamp,
                marked = it.extras?.getBoolean(EXTRA_EXPIRING, false) == true,
            )
        }
    } catch (_: SecurityException) {
        // Reading the clipboard was denied.
        null
    }

    private fun clear() {
        manager ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                manager.clearPrimaryClip()
            } else {
                // Pre-28 has no clear API; replace the clip with an empty one.
                manager.setPrimaryClip(ClipData.newPlainText("", ""))
            }
        } catch (_: SecurityException) {
            // Access denied; the clipboard is left as it is.
        }
    }

    companion object {
        /** Clipboard contents expire after this many milliseconds. */
        const val CLEAR_AFTER_MILLIS = 60_000L
        private const val EXTRA_IS_SENSITIVE_COMPAT = "android.content.extra.IS_SENSITIVE"
        private const val EXTRA_EXPIRING = "com.melrora.wallet.extra.EXPIRING_SECRET"
    }
}
