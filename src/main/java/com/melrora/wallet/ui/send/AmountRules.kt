package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.format.AmountParseError
import com.melrora.wallet.kit.format.AmountParseResult
import com.melrora.wallet.kit.format.AmountParser
import com.melrora.wallet.kit.service.FeeOption
import com.melrora.wallet.kit.service.WalletError
import com.melrora.wallet.ui.common.DisplayFormat
import java.math.BigDecimal
import java.math.BigInteger
import java.util.Locale

object AmountRules {

    /**
     * Parses [input] per [mode] and checks `0 < amount <= balance` and `amount <= spendable`;
     * otherwise attaches the error of [option] when [quotedAmount] equals the amount.
     * [spendable] `null` means no cap besides [balance].
     * Returns `(baseUnits, error)`; `baseUnits` is `null` for an invalid, empty, or unpriced fiat input.
     */
    fun check(
        input: String,
        mode: AmountMode,
        asset: Asset,
        balance: BigInteger?,
        price: BigDecimal?,
        fiatDecimals: Int,
        locale: Locale,
        option: FeeOption?,
        quotedAmount: BigInteger?,
        spendable: BigInteger? = null,
    ): Pair<BigInteger?, AmountError?> {
        val amount = when (mode) {
            AmountMode.ASSET -> when (val r = AmountParser.parse(input, asset.decimals, locale)) {
                is AmountParseResult.Valid -> r.baseUnits
                is AmountParseResult.Invalid -> return null to r.error.toAmountError(asset.decimals)
            }

            AmountMode.FIAT -> {
                val fiatUnits = when (val r = AmountParser.parse(input, fiatDecimals, locale)) {
                    is AmountParseResult.Valid -> r.baseUnits
                    is AmountParseResult.Invalid -> return null to r.error.toAmountError(fiatDecimals)
                }
                // Parsing runs before the price check, so an empty or malformed fiat field reports
                // its parse error, not NoPrice.
                if (price == null) return null to AmountError.NoPrice
                // Example: with fiatDecimals 2, input 12.50 gives fiatUnits 1250, so the value
                // converted is 12.50.
                DisplayFormat.fiatToBaseUnits(BigDecimal(fiatUnits, fiatDecimals), price, asset.decimals)
                    ?: return null to AmountError.NoPrice
            }
        }
        // Only the first failing rule is reported, but the parsed amount is still returned with
        // it.
        if (amount.signum() == 0) return amount to AmountError.Zero
        if (balance != null && amount > balance) return amount to AmountError.Insufficient
        // Balance is checked first, so an amount above both limits reports Insufficient rather
        // than Unconfirmed.
        if (spendable != null && amount > spendable) return amount to AmountError.Unconfirmed
        // The option's error applies only when its quote was made for this exact amount; a quote
        // for another amount adds no error.
        val error = option?.takeIf { quotedAmount == amount }?.error?.let { AmountError.Wallet(it) }
        return amount to error
    }

    /**
     * MAX amount taken from [option]'s `maxSendable`. When it is not positive, the result is zero
     * with [option]'s error, or an insufficient-funds error if the option has none.
     * No option means no quote yet, so MAX is unknown.
     */
    fun checkMax(option: FeeOption?, asset: Asset): Pair<BigInteger?, AmountError?> {
        if (option == null) return null to null
        if (option.maxSendable.signum() <= 0) {
            val error = option.error
                ?: if (asset.isToken) WalletError.InsufficientFunds(asset) else WalletError.BalanceBelowFee
            return BigInteger.ZERO to AmountError.Wallet(error)
        }
        return option.maxSendable to option.error?.let { AmountError.Wallet(it) }
    }

    private fun AmountParseError.toAmountError(decimals: Int): AmountError = when (this) {
        AmountParseError.EMPTY -> AmountError.Empty
        AmountParseError.INVALID -> AmountError.Invalid
        AmountParseError.TOO_MANY_DECIMALS -> AmountError.TooManyDecimals(decimals)
    }
}
