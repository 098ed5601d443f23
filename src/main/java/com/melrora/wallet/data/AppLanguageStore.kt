package com.melrora.wallet.data

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.core.content.edit
import java.util.Locale

/**
 * Where the in-app language choice is stored. On Android 13+ the OS keeps it
 * (`LocaleManager`); below that, this holds the copy the app applies itself via [wrap].
 */
object AppLanguageStore {
    private const val PREFS = "app_language"
    private const val KEY_TAG = "tag"

    /** The stored tag, but only when it is one we ship. */
    fun storedTag(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TAG, null)
            ?.takeIf { AppLanguage.fromTag(it) != null }

    /** Stores [tag]; null clears it. */
    fun setStoredTag(
        context: Context,
        tag: String?,
    ) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            // The tag is not checked here; storedTag ignores an unshipped one on read.
            if (tag != null) putString(KEY_TAG, tag) else remove(KEY_TAG)
        }
    }

    /** Drops this copy. Does not touch `LocaleManager`. */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { clear() }
    }

    /**
     * Returns [base] rewrapped to speak the stored language below Android 13.
     * Unchanged on Android 13+ or when nothing is stored. `Locale.setDefault` backs
     * Java-locale formatters (`SimpleDateFormat`, …) built outside these resources.
     */
    fun wrap(base: Context): Context {
        // On Android 13+ the OS applies the per-app locale, so the stored copy is ignored here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return base
        val tag = storedTag(base) ?: return base
        val locale = Locale.forLanguageTag(tag)
        // This is a process-wide side effect: every later Locale.getDefault() caller in the
        // process sees the stored language.
        Locale.setDefault(locale)
        // Copies the base configuration, so only the locale differs and the base context is left
        // unchanged.
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocales(LocaleList(locale))
        return base.createConfigurationContext(configuration)
    }

    /**
     * The app language currently in effect — the OS's per-app locale on Android
     * 13+, our stored copy below that. Null when none is set.
     */
    fun current(context: Context): AppLanguage? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val os = systemAppLocales(context)
            // Only the first OS locale counts. An unshipped language there maps to English through
            // forLocale, not to null.
            return if (os.isEmpty) null else os[0]?.let { AppLanguage.forLocale(it) }
        }
        // An unshipped stored tag is already null from storedTag, and fromTag(null) matches
        // nothing.
        return AppLanguage.fromTag(storedTag(context))
    }

    /**
     * A missing LocaleManager reads as no per-app locale rather than as an error.
     */
    private fun systemAppLocales(context: Context): LocaleList =
        context
            .getSystemService(LocaleManager::class.java)
            ?.applicationLocales
            ?: LocaleList.getEmptyLocaleList()
}
