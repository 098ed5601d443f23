package com.melrora.wallet.data

import java.util.Locale

/**
 * The per-app display languages we ship. [tag] is our **storage** identifier, a
 * BCP-47 tag typed explicitly by us.
 *
 * [siteCode] is the site's two-letter language path (Chinese is `zh`, not
 * `zh-Hans`).
 */
enum class AppLanguage(val tag: String, val siteCode: String) {
    /**
     * English is also the forLocale fallback when no primary subtag matches.
     */
    EN("en", "en"),
    RU("ru", "ru"),
    UK("uk", "uk"),
    RO("ro", "ro"),
    /**
     * Primary subtag zh is what forLocale compares with Locale.language, so any Chinese device
     * locale, such as zh-TW, resolves to this entry.
     */
    ZH("zh-Hans", "zh"),
    HI("hi", "hi"),
    ;

    companion object {
        /** The language with this storage [tag], or null for an unknown/absent one. */
        fun fromTag(tag: String?): AppLanguage? = entries.firstOrNull { it.tag.equals(tag, ignoreCase = true) }

        /**
         * The app language for a device [locale]: the one whose primary subtag
         * matches the locale's language, otherwise English.
         */
        fun forLocale(locale: Locale): AppLanguage = entries.firstOrNull { it.tag.substringBefore('-') == locale.language } ?: EN
    }
}
