package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.assets.TokenLookup
import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.AddressError
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.FinalityKind
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.crypto.Mnemonic
import java.io.IOException
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode

/**
 * One implementation per ecosystem.
 */
interface ChainAdapter {
    /**
     * The default finality() branches on network.finality and uses network.finalitySeconds.
     */
    val network: Network

    /**
     * Overriding this alone also serves balanceReadings, whose default wraps each value unchanged.
     */
    suspend fun balances(account: Account, assets: List<Asset>): Map<Asset, BigInteger>

    /**
     * Balance readings per asset. Default wraps each value from [balances]
     * in a plain reading.
     */
    suspend fun balanceReadings(account: Account, assets: List<Asset>): Map<Asset, BalanceReading> =
        balances(account, assets).mapValues { (_, value) -> BalanceReading(value) }

    /** Token discovery from the chain's own index, when the chain has one.
     *  Default: nothing, reported as complete. */
    @Throws(WalletException::class)
    suspend fun detectTokens(account: Account): DetectionPart =
        DetectionPart(emptyList(), true)

    /**
     * Default reports AccountState.None; adapters override it only when the chain has account
     * state to show.
     */
    suspend fun accountState(account: Account): AccountState = AccountState.None

    /**
     * Default is RecipientState.None, so no recipient state is reported unless an adapter
     * overrides this.
     */
    suspend fun recipientState(asset: Asset, recipient: String, accounts: WalletAccounts): RecipientState =
        RecipientState.None

    /**
     * Builds the transaction for an amount send.
     */
    suspend fun prepare(
        request: SendRequest,
        accounts: WalletAccounts,
        prices: PriceTable?,
    ): PreparedTransaction

    /** Sign with keys derived from [mnemonic]. */
    @Throws(WalletException::class, IOException::class)
    fun sign(prepared: PreparedTransaction, mnemonic: Mnemonic): SignedTransaction

    /**
     * Default hands back the same prepared transaction; overrides may return a different one or
     * throw WalletException.
     */
    @Throws(WalletException::class)
    suspend fun beforeSign(prepared: PreparedTransaction): PreparedTransaction = prepared

    /**
     * Besides returning a result, this may throw IOException; an Unknown result means the
     * transaction may have been accepted.
     */
    @Throws(IOException::class)
    suspend fun broadcast(signed: SignedTransaction): BroadcastResult

    /**
     * First page (cursor=null) or the next page of history for [asset] on
     * [account].
     */
    suspend fun historyPage(asset: Asset, account: Account, cursor: HistoryCursor?): HistoryPage

    /** Finality evidence for a record. */
    suspend fun finality(record: TxRecord, account: Account): TxFinality =
        when (network.finality) {
            // ledger-close chains: inclusion IS finality — confirmation and irreversibility coincide.
            FinalityKind.VALIDATED, FinalityKind.INCLUDED -> TxFinality.Final()
            // other chains: finality is reached after the network's finality time.
            else -> TxFinality.Finalizing(network.finalitySeconds)
        }

    /**
     * No default: every adapter must quote fees for a draft.
     */
    suspend fun feeQuote(draft: SendDraft, account: Account): FeeQuote

    // --- Token registry ---------------------------------------------------

    /** Probe a contract address on the caller's behalf. Default refuses
     *  it as an unsupported address. */
    suspend fun lookupToken(contract: String, account: Account): TokenLookup =
        throw WalletException(WalletError.InvalidAddress(AddressError.UNSUPPORTED, null))

    /**
     * Replacement payload for one ORIGINAL record. Chains without replacement
     * support throw `replacementUnavailable(NOT_SUPPORTED)`.
     */
    suspend fun replacementQuote(record: TxRecord, kind: ReplacementKind, account: Account): ReplacementQuote =
        throw replacementUnavailable(ReplacementUnavailableReason.NOT_SUPPORTED)

    /**
     * Default throws the same NOT_SUPPORTED as replacementQuote, so unsupported chains fail the
     * same way at either step.
     */
    suspend fun prepareReplacement(
        request: ReplacementRequest,
        accounts: WalletAccounts,
        prices: PriceTable?,
    ): PreparedTransaction = throw replacementUnavailable(ReplacementUnavailableReason.NOT_SUPPORTED)
}

/** Per-asset reading table -> amount table, failing at the first error. */
internal fun requireAmounts(readings: Map<Asset, BalanceReading>, assets: List<Asset>): Map<Asset, BigInteger> {
    val amounts = mutableMapOf<Asset, BigInteger>()
    // Duplicates are read once. A missing reading, or one without an error, fails as
    // InvalidResponse.
    for (asset in assets.distinct()) {
        amounts[asset] = readings[asset]?.amount ?: throw WalletException(readings[asset]?.error ?: WalletError.InvalidResponse)
    }
    return amounts
}

private const val DEFAULT_FINAL_CONFIRMATIONS = 6

/**
 * Tx finality: final once the confirmation count reaches the network's finality
 * count. A known count that is already high enough skips asking for the current one.
 */
internal suspend fun confirmationsFinality(network: Network, known: Long?, current: suspend () -> Long): TxFinality {
    // Networks without a finality count need 6 confirmations.
    val need = (network.finalityConfirmations ?: DEFAULT_FINAL_CONFIRMATIONS).toLong()
    // Skips the current() call when the known count already meets the requirement.
    if (known != null && known >= need) return TxFinality.Final(known)
    val count = current()
    return if (count >= need) TxFinality.Final(count) else TxFinality.Finalizing(network.finalitySeconds, count)
}

internal fun replacementUnavailable(reason: ReplacementUnavailableReason): WalletException =
    WalletException(WalletError.ReplacementUnavailable(reason))

internal fun requireCustomFee(issues: List<CustomFeeIssue>): List<CustomFeeIssue> {
    val blocking = issues.filter { it.blocking }
    if (blocking.isNotEmpty()) throw WalletException(WalletError.InvalidCustomFee(blocking))
    // All blocking issues are thrown together. Only the non-blocking ones are returned.
    return issues.filterNot { it.blocking }
}

internal fun requireRecipient(network: Network, input: String): AddressValidation.Valid =
    when (val validation = AddressValidator.validate(network, input)) {
        is AddressValidation.Valid -> validation
        is AddressValidation.Invalid ->
            throw WalletException(WalletError.InvalidAddress(validation.error, detectAddressNetwork(input, except = network)))
    }

/**
 * The first match in Networks.all wins, so list order decides between networks accepting the same
 * input.
 */
internal fun detectAddressNetwork(input: String, except: Network? = null): Network? =
    Networks.all.firstOrNull { it != except && AddressValidator.validate(it, input) is AddressValidation.Valid }

/**
 * Builds the send warnings: HIGH_FEE, OWN_ADDRESS and TOKEN_CONTRACT_RECIPIENT.
 */
internal fun warningsFor(
    network: Network,
    recipient: String,
    accounts: WalletAccounts,
    highFee: Boolean,
    asset: Asset? = null,
): Set<SendWarning> {
    val out = mutableSetOf<SendWarning>()
    if (highFee) out.add(SendWarning.HIGH_FEE)
    if (accounts.owns(network, recipient)) out.add(SendWarning.OWN_ADDRESS)

    // The sent asset's contract counts even when tokensOn does not list it.
    val contracts = Assets.tokensOn(network).mapNotNull { it.contract } + listOfNotNull(asset?.contract)
    if (contracts.any { AddressValidator.sameAddress(network, it, recipient) }) {
        out.add(SendWarning.TOKEN_CONTRACT_RECIPIENT)
    }
    return out
}

/**
 * HIGH_FEE: fee as a share of the amount (>25%). With a different fee asset the
 * fiat equivalents are compared; without a conversion there is no warning.
 */
internal fun feeRatio(asset: Asset, amount: BigInteger, feeAsset: Asset, fee: BigInteger, prices: PriceTable?): Pair<Boolean, BigDecimal?> {
    // With a zero or negative amount no ratio exists, so any positive fee warns and no percentage
    // is returned.
    if (amount.signum() <= 0) return (fee.signum() > 0) to null
    if (asset == feeAsset) {
        val percentage = fee.toBigDecimal().multiply(BigDecimal(100)).divide(amount.toBigDecimal(), 2, RoundingMode.HALF_UP)
        // Shifting left by two multiplies the fee by 4, so this is true only above a quarter. For
        // amount 100, a fee of 26 warns (104 > 100) and a fee of 25 does not.
        return (fee.shiftLeft(2) > amount) to percentage
    }
    val amountFiat = prices?.fiatValue(asset, amount) ?: return false to null
    val feeFiat = prices.fiatValue(feeAsset, fee) ?: return false to null
    if (amountFiat.signum() <= 0) return false to null
    // DECIMAL64 bounds the quotient, since an exact divide throws on non-terminating results such
    // as 1/3.
    val percentage = feeFiat.multiply(BigDecimal(100)).divide(amountFiat, MathContext.DECIMAL64).setScale(2, RoundingMode.HALF_UP)
    // fee above a quarter of the amount
    return (feeFiat.multiply(BigDecimal(4)) > amountFiat) to percentage
}

/** Clamps negative values to zero. */
internal fun BigInteger.orZeroIfNegative(): BigInteger = if (signum() < 0) BigInteger.ZERO else this
