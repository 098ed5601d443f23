package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import java.math.BigInteger

/** A pending send under construction. */
data class SendDraft(
    val asset: Asset,
    val recipient: String? = null,
    /** Null until an amount has been set. */
    val amount: BigInteger? = null,
    /** Whether the maximum amount is to be sent. */
    val sendMax: Boolean = false,
)
