/*
 * Result of checking a contract typed for a network: Valid holds both, Invalid holds the reason
 * plus optional hints.
 */
package com.melrora.wallet.kit.assets

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Network

sealed interface CustomTokenInput {
    /**
     * Both hints default to null, so a caller fills only the ones that apply to the error.
     */
    data class Invalid(
        val error: CustomTokenInputError,
        val detectedNetwork: Network? = null,
        val existing: Asset? = null,
    ) : CustomTokenInput

    data class Valid(val network: Network, val contract: String) : CustomTokenInput
}
