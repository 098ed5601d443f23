package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.chains.WalletAccounts

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode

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
