package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.service.FeeQuote
import com.melrora.wallet.kit.service.SendDraft
import com.melrora.wallet.kit.service.WalletError
import java.math.BigInteger

/**
 * The result of quoting a send: the fee [quote], the UI [loading]/[error] flags, and the [draft] the
 * quote built. [quotedAmount] and [quotedMax] record the request the quote was built for.
 */
data class FeeUiState(
    val quote: FeeQuote? = null,
    val loading: Boolean = false,
    val error: WalletError? = null,
    val quotedAmount: BigInteger? = null,
    val quotedMax: Boolean = false,
    val draft: SendDraft? = null,
)
