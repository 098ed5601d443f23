/*
 * Holds the immutable state of the screen that replaces a transaction, and derives display values
 * from it. The selected fee option comes from the custom fee evaluation or from the quote's tier.
 * Once a review summary exists, its fees take precedence over that option.
 */
package com.melrora.wallet.ui.replace

import com.melrora.wallet.kit.addressbook.AddressBookEntry
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.service.BroadcastResult
import com.melrora.wallet.kit.service.CustomFee
import com.melrora.wallet.kit.service.CustomFeeEvaluation
import com.melrora.wallet.kit.service.FeeOption
import com.melrora.wallet.kit.service.FeeTier
import com.melrora.wallet.kit.service.ReplacementKind
import com.melrora.wallet.kit.service.ReplacementQuote
import com.melrora.wallet.kit.service.ReplacementUnavailableReason
import com.melrora.wallet.kit.service.ReviewSummary
import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.kit.service.WalletError
import java.math.BigDecimal
import java.math.BigInteger

/**
 * A new state starts in LOADING with the FAST tier, with no record, quote or summary, and with
 * every flag false.
 */
data class ReplaceUiState(
        val kind: ReplacementKind,
        val record: TxRecord? = null,
        val phase: ReplacePhase = ReplacePhase.LOADING,
        val quote: ReplacementQuote? = null,
        val failure: WalletError? = null,
        val tier: FeeTier = FeeTier.FAST,
        val customFee: CustomFee? = null,
        val customEvaluation: CustomFeeEvaluation? = null,
        val summary: ReviewSummary? = null,
        val highFeeConfirmed: Boolean = false,
        val showHighFeeDialog: Boolean = false,
        val authenticate: Boolean = false,
        val result: BroadcastResult? = null,
        val message: ReplaceMessage? = null,
        val toResult: Boolean = false,
        val fiat: FiatCurrency = FiatCurrency.DEFAULT,
        val feePrice: BigDecimal? = null,
        val price: BigDecimal? = null,
        val counterpartyEntry: AddressBookEntry? = null,
) {
    /**
     * When a custom fee is set, the tier is ignored and this stays null until the evaluation
     * arrives, even if a quote is present.
     */
    val selectedOption: FeeOption?
        get() = if (customFee != null) customEvaluation?.option else quote?.option(tier)

    /**
     * Only PREPARING, SIGNING and BROADCASTING count as busy, so LOADING does not.
     */
    val busy: Boolean
        get() =
                phase == ReplacePhase.PREPARING ||
                        phase == ReplacePhase.SIGNING ||
                        phase == ReplacePhase.BROADCASTING

    /**
     * A missing summary means no confirmation is needed, and setting highFeeConfirmed turns this
     * false even if the summary still requires it.
     */
    val needsHighFeeConfirmation: Boolean
        get() = summary?.requiresHighFeeConfirmation == true && !highFeeConfirmed

    /**
     * The summary's fee wins whenever a summary exists, and the selected option is used only
     * before then.
     */
    val newFee: BigInteger?
        get() = summary?.fee ?: selectedOption?.fee

    /**
     * Uses the same precedence as newFee: the summary first, then the selected option.
     */
    val newMaxFee: BigInteger?
        get() = summary?.maxFee ?: selectedOption?.maxFee

    /** True when the broadcast was rejected because the original transaction was already confirmed. */
    val lostRace: Boolean
        get() =
                ((result as? BroadcastResult.Rejected)?.error
                        as? WalletError.ReplacementUnavailable)?.reason ==
                        ReplacementUnavailableReason.ALREADY_CONFIRMED
}
