package com.melrora.wallet.ui.assets

import com.melrora.wallet.kit.assets.CustomTokenInput
import com.melrora.wallet.kit.assets.TokenLookup
import com.melrora.wallet.kit.chains.Network

/** UI state for the Add Custom Token screen. */
data class AddCustomTokenUiState(
    val network: Network,
    val contract: String = "",
    val inputError: CustomTokenInput.Invalid? = null,
    val lookup: LookupState = LookupState.Idle,
    val acknowledged: Boolean = false,
    val adding: Boolean = false,
) {
    /**
     * Null whenever the lookup is in any state other than Found.
     */
    val found: TokenLookup.Found? get() = (lookup as? LookupState.Found)?.result

    /** A possible impostor token must be acknowledged before it can be added. */
    val needsAcknowledgement: Boolean get() = found?.possibleImpostor == true

    /**
     * Needs a found token, acknowledgement only if flagged as a possible impostor, and no add
     * already running, which blocks a second submit.
     */
    val canAdd: Boolean get() = found != null && (!needsAcknowledgement || acknowledged) && !adding
}
