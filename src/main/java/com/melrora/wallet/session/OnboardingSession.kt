package com.melrora.wallet.session

import com.melrora.wallet.kit.crypto.Mnemonic

/** In-memory state for the onboarding flow (generate/import). Nothing here is persisted. */
class OnboardingSession {

    /** Phrase held while onboarding is in progress. */
    @Volatile var pending: Mnemonic? = null

    /** Set when the phrase came from the import path rather than generation. */
    @Volatile var imported: Boolean = false

    /** Whether the wallet counts as backed up; defaults to true. */
    @Volatile var backedUp: Boolean = true

    /** Drop only the phrase from [pending], leaving [backedUp] and [imported] set. */
    fun clearPhrase() { pending = null }

    /** Drop the phrase and reset the flags to their defaults. */
    fun clear() {
        // Resets to the same values as a new instance, so the next flow starts with imported false
        // and backedUp true.
        pending = null
        imported = false
        backedUp = true
    }
}
