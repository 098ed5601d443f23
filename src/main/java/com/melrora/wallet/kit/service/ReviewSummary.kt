package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Network
import java.math.BigDecimal
import java.math.BigInteger

/**
 * The two confirmation flags below read only [warnings], so an issue listed in [customFeeWarnings]
 * never sets either of them. Every field after [feePercentOfAmount] has a default, so an ordinary
 * send without a custom fee or replacement can leave them out. Both flags are recomputed from
 * [warnings] on each read.
 */
data class ReviewSummary(
    val asset: Asset,
    val network: Network,
    val from: String,
    val to: String,
    val amount: BigInteger,
    val fee: BigInteger,
    /** The highest fee the send may be charged, in the same units as [fee]. */
    val maxFee: BigInteger,
    /** The asset the fee is paid in. */
    val feeAsset: Asset,
    val total: BigInteger?,
    val tier: FeeTier,
    /** Expected confirmation time for [tier]. */
    val etaSeconds: Long,
    val warnings: Set<SendWarning>,
    /** fee / amount, percent. */
    val feePercentOfAmount: BigDecimal?,
    /** Non-null when the user has overridden the fee. */
    val customFee: CustomFee? = null,
    /** The pending transaction being replaced; null for an ordinary send. */
    val replacement: ReplacementSummary? = null,
    /** Issues raised by a custom-fee override; kept apart from [warnings]. */
    val customFeeWarnings: List<CustomFeeIssue> = emptyList(),
    val l1Fee: BigInteger? = null,
    val destinationTag: Long? = null,
    val expiresAtMillis: Long? = null,
    val comment: String? = null,
    val recipientAccountCost: BigInteger? = null,
    /** Value sent on top of [amount]. */
    val attachedAmount: BigInteger? = null,
    val deploysWallet: Boolean = false,
) {
    /** True when [warnings] contains [SendWarning.HIGH_FEE]. */
    val requiresHighFeeConfirmation: Boolean
        get() = warnings.contains(SendWarning.HIGH_FEE)

    /** True when the recipient disallows XRP or is a program address. */
    val requiresRecipientConfirmation: Boolean
        get() = warnings.contains(SendWarning.RECIPIENT_DISALLOWS_XRP) ||
            warnings.contains(SendWarning.RECIPIENT_PROGRAM_ADDRESS)
}
