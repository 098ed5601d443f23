/*
 * Models each stage of a token lookup as one of six sealed states, wrapping lookup results and
 * errors.
 */
package com.melrora.wallet.ui.assets

import com.melrora.wallet.kit.assets.TokenLookup
import com.melrora.wallet.kit.service.WalletError

sealed interface LookupState {
    data object Idle : LookupState
    data object Loading : LookupState
    data class Found(val result: TokenLookup.Found) : LookupState
    data class Rejected(val result: TokenLookup.Rejected) : LookupState
    /**
     * Carries no payload, unlike Found and Rejected.
     */
    data object NotContract : LookupState
    data class Failed(val error: WalletError) : LookupState
}
