package com.melrora.wallet.ui.common

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Small, non-sensitive, UX-only notices, kept in plain app-private SharedPreferences
 * because nothing here is secret.
 */
class NoticePreferences private constructor(
    private val prefs: Lazy<SharedPreferences>?,
) {
    /**
     * Lazy, so the disk read waits until first use rather than construction; without backing prefs
     * the set starts empty.
     */
    private val dismissedHistory: MutableStateFlow<Set<String>> by lazy {
        MutableStateFlow(prefs?.value?.getStringSet(KEY_HISTORY_DISMISSED, null)?.toSet().orEmpty())
    }

    /** Network ids whose "history source unavailable" notice was dismissed. */
    val dismissedHistoryNotices: StateFlow<Set<String>>
        get() = dismissedHistory.asStateFlow()

    fun dismissHistoryNotice(networkId: String) {
        // The in-memory set is updated first, so the write below stores the set including this id;
        // dismissing the same id twice changes nothing.
        dismissedHistory.update { it + networkId }
        prefs?.value?.edit { putStringSet(KEY_HISTORY_DISMISSED, dismissedHistory.value) }
    }

    /** Forget every flag — wallet reset. */
    fun clear() {
        dismissedHistory.value = emptySet()
        // Removes every key in the file, not only the dismissed-history set.
        prefs?.value?.edit { clear() }
    }

    companion object {
        private const val FILE = "notices"
        private const val KEY_HISTORY_DISMISSED = "history_unavailable_dismissed"

        /** Disk-backed. */
        fun persistent(context: Context): NoticePreferences {
            // Holds the application context so an Activity passed in is not kept alive.
            val app = context.applicationContext
            return NoticePreferences(lazy { app.getSharedPreferences(FILE, Context.MODE_PRIVATE) })
        }

        /** Memory-only; never touches disk. */
        fun inMemory(): NoticePreferences = NoticePreferences(null)
    }
}
