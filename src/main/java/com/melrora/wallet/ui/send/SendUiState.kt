package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.addressbook.AddressBookEntry
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.NetworkMemo
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.service.AccountState
import com.melrora.wallet.kit.service.BroadcastResult
import com.melrora.wallet.kit.service.CustomFee
import com.melrora.wallet.kit.service.CustomFeeEvaluation
import com.melrora.wallet.kit.service.CustomFees
import com.melrora.wallet.kit.service.FeeOption
import com.melrora.wallet.kit.service.FeeTier
import com.melrora.wallet.kit.service.RecipientState
import com.melrora.wallet.kit.service.ReviewSummary
import com.melrora.wallet.kit.service.SendRule

import java.math.BigDecimal
import java.math.BigInteger

/**
 * The Send screen's whole state for one asset: inputs, validation results,
 * fee selection, review and broadcast progress.
 */
data class SendUiState(
    val asset: Asset,
    val balance: BigInteger? = null,
    val fiat: FiatCurrency = FiatCurrency.DEFAULT,
    val price: BigDecimal? = null,
    val feePrice: BigDecimal? = null,
    val recipientInput: String = "",
    val recipient: RecipientCheck = RecipientCheck(null, RecipientError.Empty, emptySet()),
    val showRecipientError: Boolean = false,
    val amountInput: String = "",
    val amountMode: AmountMode = AmountMode.ASSET,
    val sendMax: Boolean = false,
    val amount: BigInteger? = null,
    val amountError: AmountError? = null,
    val showAmountError: Boolean = false,
    // Set when the amount came from a scanned QR payment request.
    val amountFromQr: Boolean = false,
    val tier: FeeTier = FeeTier.NORMAL,
    val fee: FeeUiState = FeeUiState(),
    val customFee: CustomFee? = null,
    val customEvaluation: CustomFeeEvaluation? = null,
    val recipientEntry: AddressBookEntry? = null,
    val lookalike: AddressBookEntry? = null,
    val lookalikeAcknowledgedFor: String? = null,
    val showLookalikeWarning: Boolean = false,
    val addressBookReady: Boolean = false,
    val phase: SendPhase = SendPhase.EDITING,
    val summary: ReviewSummary? = null,
    val highFeeConfirmed: Boolean = false,
    val showHighFeeDialog: Boolean = false,
    val result: BroadcastResult? = null,
    val message: SendMessage? = null,
    val navigation: SendNavigation? = null,
    val memoInput: String = "",
    val memo: MemoValue = MemoValue(),
    val memoError: MemoError? = null,
    val recipientState: RecipientState? = null,
    // The recipient address the recipientState was fetched for.
    val recipientStateFor: String? = null,
    val recipientStateLoading: Boolean = false,
    val accountState: AccountState? = null,
    val showMemoMissingDialog: Boolean = false,
    val memoMissingAcknowledgedFor: String? = null,
    val references: List<String> = emptyList(),
    val paymentLabel: String? = null,
    val paymentMessage: String? = null,
    val recipientRiskAcknowledged: Boolean = false,
    val solanaPathPending: Boolean = false,
) {
    /** The kind of destination memo the asset's network uses. */
    val memoKind: NetworkMemo? get() = asset.network.memo

    /** True when the memo is fixed by the X-address the recipient was given as. */
    val memoLocked: Boolean get() = MemoRules.lockedByXAddress(recipient)

    /**
     * The rule blocking the payment for the current recipient, if any. Only a
     * recipient state fetched for the current recipient address is consulted.
     */
    val recipientBlocking: SendRule?
        get() {
            // A recipient state fetched for an earlier address is ignored, so after the recipient
            // is edited nothing blocks until a state for the new address arrives. With no state
            // fetched, or a stale one, the result is null.
            val checked = recipientState?.takeIf { recipientStateFor == recipient.address } ?: return null
            // A null result means the matching state has no blocking rule.
            return RecipientStateRules.blocking(checked)
        }

    /**
     * The quote's spendable balance when the quote is for this asset and has
     * one, otherwise the plain balance.
     */
    val available: BigInteger?
        get() = fee.quote?.takeIf { it.asset == asset }?.spendableBalance ?: balance

    /** The part of the balance that is not spendable; not reported for XRP. */
    val pendingAmount: BigInteger?
        get() = if (asset.network.family == ChainFamily.XRP) null
        else balance?.let { total -> available?.let { total.minus(it) }?.takeIf { it.signum() > 0 } }

    /** True while a Solana path is still pending on a Solana network. */
    val waitingForSolanaPath: Boolean
        get() = solanaPathPending && asset.network.family == ChainFamily.SOLANA

    // True only when the review summary asks for recipient confirmation and the user has not yet
    // given it. With no summary yet, this is false, so editing never waits on it.
    val needsRecipientAcknowledgement: Boolean
        get() = (summary?.requiresRecipientConfirmation ?: false) && !recipientRiskAcknowledged

    /** The fee option in use: the evaluated custom fee when one is set, otherwise the quote's option for the tier. */
    val selectedFee: FeeOption?
        get() = if (customFee != null) customEvaluation?.option else fee.quote?.option(tier)

    /** Custom edit is offered only where a quote exists and custom fees support it. */
    val customFeeSupported: Boolean get() = fee.quote?.let(CustomFees::isSupported) ?: false

    /** Saving is offered for a valid address that is not already known, not a lookalike and not the user's own. */
    val canSaveRecipient: Boolean
        get() = addressBookReady &&
            recipient.address != null &&
            recipientEntry == null &&
            lookalike == null &&
            RecipientWarning.OWN_ADDRESS !in recipient.warnings

    /** True while the transaction is being prepared, signed or broadcast. */
    val busy: Boolean get() = phase == SendPhase.PREPARING || phase == SendPhase.SIGNING || phase == SendPhase.BROADCASTING

    /** Confirmable only once a high-fee condition has been explicitly accepted. */
    val needsHighFeeConfirmation: Boolean
        get() = summary?.requiresHighFeeConfirmation == true && !highFeeConfirmed
}
