/*
 * Holds one send's inputs: asset, recipient, integer amount, fee tier or custom fee, and optional
 * tag, comment and references.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import java.math.BigInteger

data class SendRequest(
    val asset: Asset,
    val recipient: String,
    val amount: BigInteger,
    val sendMax: Boolean = false,
    val tier: FeeTier = FeeTier.NORMAL,
    val customFee: CustomFee? = null,
    val destinationTag: Long? = null,
    val comment: String? = null,
    val references: List<String> = emptyList(),
)
