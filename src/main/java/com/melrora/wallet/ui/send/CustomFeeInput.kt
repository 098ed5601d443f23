package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.EvmTransactionType
import com.melrora.wallet.kit.format.AmountFormatter
import com.melrora.wallet.kit.format.AmountParseError
import com.melrora.wallet.kit.format.AmountParseResult
import com.melrora.wallet.kit.format.AmountParser
import com.melrora.wallet.kit.service.CustomFee
import com.melrora.wallet.kit.service.CustomFeeField
import com.melrora.wallet.kit.service.FeeMarket
import java.math.BigInteger
import java.util.Locale

/**
 * Pure custom-fee logic: which knobs a [FeeMarket] has, how to format a suggested fee for pre-fill,
 * and strict-parse typed text into a [CustomFee] (or per-field errors).
 */
object CustomFeeInput {
    /** Decimals used to render/parse EVM gas-price fields (gwei), regardless of the native asset. */
    const val GWEI_DECIMALS = 9

    /** The controls this market lets the user tune, in display order. */
    fun fields(market: FeeMarket): List<CustomFeeField> = when (market) {
        is FeeMarket.Bitcoin, is FeeMarket.Dogecoin -> listOf(CustomFeeField.FEE_RATE)
        is FeeMarket.Evm -> if (market.transactionType == EvmTransactionType.LEGACY) {
            // Legacy EVM transactions take a single gas price plus the gas limit.
            listOf(CustomFeeField.GAS_PRICE, CustomFeeField.GAS_LIMIT)
        } else {
            // EIP-1559 transactions take a fee cap and a priority tip per gas, plus the gas limit.
            listOf(CustomFeeField.MAX_FEE, CustomFeeField.PRIORITY_FEE, CustomFeeField.GAS_LIMIT)
        }
        is FeeMarket.Tron -> listOf(CustomFeeField.FEE_LIMIT)
    }

    /**
     * Decimal digits for one field: gwei for EVM gas prices, the fee asset's decimals for the Tron fee
     * limit and the Dogecoin fee rate, and whole units otherwise.
     */
    fun decimals(field: CustomFeeField, feeAsset: Asset): Int = when (field) {
        // Gas prices are typed in gwei, so "1.5" parses to 1,500,000,000 base units.
        CustomFeeField.MAX_FEE,
        CustomFeeField.PRIORITY_FEE,
        CustomFeeField.GAS_PRICE,
        -> GWEI_DECIMALS
        // Dogecoin fee rates accept fractions in the fee asset's decimals, while other fee rates
        // take whole numbers only.
        CustomFeeField.FEE_RATE -> if (feeAsset.network.family == ChainFamily.DOGECOIN) {
            feeAsset.decimals
        } else {
            0
        }
        // A whole-unit count.
        CustomFeeField.GAS_LIMIT -> 0
        // The Tron fee limit is typed in fee-asset units and kept in its base units.
        CustomFeeField.FEE_LIMIT -> feeAsset.decimals
    }

    /** A suggested value rendered as editable text, paired with its field. */
    private fun formatted(
        feeAsset: Asset,
        locale: Locale,
        field: CustomFeeField,
        base: BigInteger,
    ): Pair<CustomFeeField, String> =
        field to AmountFormatter.formatForInput(base, decimals(field, feeAsset), locale)

    /** Render an existing fee as the initial text for each of its fields. */
    fun format(fee: CustomFee, feeAsset: Asset, locale: Locale): Map<CustomFeeField, String> =
        when (fee) {
            is CustomFee.Bitcoin -> mapOf(formatted(feeAsset, locale, CustomFeeField.FEE_RATE, BigInteger.valueOf(fee.satPerVbyte)))
            is CustomFee.Dogecoin -> mapOf(formatted(feeAsset, locale, CustomFeeField.FEE_RATE, BigInteger.valueOf(fee.koinuPerKilobyte)))
            is CustomFee.Eip1559 -> mapOf(
                formatted(feeAsset, locale, CustomFeeField.MAX_FEE, fee.maxFeePerGas),
                formatted(feeAsset, locale, CustomFeeField.PRIORITY_FEE, fee.maxPriorityFeePerGas),
                formatted(feeAsset, locale, CustomFeeField.GAS_LIMIT, fee.gasLimit),
            )
            is CustomFee.Legacy -> mapOf(
                formatted(feeAsset, locale, CustomFeeField.GAS_PRICE, fee.gasPrice),
                formatted(feeAsset, locale, CustomFeeField.GAS_LIMIT, fee.gasLimit),
            )
            is CustomFee.Tron -> mapOf(formatted(feeAsset, locale, CustomFeeField.FEE_LIMIT, fee.feeLimit))
        }

    /**
     * Strict-parse every relevant field of [market] from [values]. Returns the built [CustomFee] only
     * when the whole set is valid; otherwise per-field errors and `fee = null`.
     */
    fun parse(
        market: FeeMarket,
        values: Map<CustomFeeField, String>,
        feeAsset: Asset,
        locale: Locale,
    ): CustomFeeParse {
        // Linked maps keep fields in the display order from fields(market), so errors are listed
        // in that order.
        val errors = LinkedHashMap<CustomFeeField, CustomFeeInputError>()
        val parsed = LinkedHashMap<CustomFeeField, BigInteger>()

        for (field in fields(market)) {
            // An absent field parses as empty text, so it reports EMPTY instead of being skipped.
            when (val result = AmountParser.parse(values[field].orEmpty(), decimals(field, feeAsset), locale)) {
                is AmountParseResult.Valid -> parsed[field] = result.baseUnits
                is AmountParseResult.Invalid -> errors[field] = when (result.error) {
                    AmountParseError.EMPTY -> CustomFeeInputError.EMPTY
                    // Too many decimals is reported as plain INVALID, so the caller cannot tell
                    // the two apart.
                    AmountParseError.INVALID, AmountParseError.TOO_MANY_DECIMALS -> CustomFeeInputError.INVALID
                }
            }
        }
        // Keep the fee rate within 62 bits so its conversion to a Long stays safe.
        parsed[CustomFeeField.FEE_RATE]?.let { rate ->
            if (rate.bitLength() > 62) errors[CustomFeeField.FEE_RATE] = CustomFeeInputError.TOO_LARGE
        }

        // One bad field rejects the whole set, and values that did parse are discarded.
        if (errors.isNotEmpty()) return CustomFeeParse(fee = null, errors = errors)

        // Each getValue key below comes from fields(market) for the same market, and no errors
        // means every one parsed, so none can be missing.
        val fee = when (market) {
            is FeeMarket.Bitcoin -> CustomFee.Bitcoin(parsed.getValue(CustomFeeField.FEE_RATE).toLong())
            is FeeMarket.Dogecoin -> CustomFee.Dogecoin(parsed.getValue(CustomFeeField.FEE_RATE).toLong())
            is FeeMarket.Evm -> if (market.transactionType == EvmTransactionType.LEGACY) {
                CustomFee.Legacy(
                    gasPrice = parsed.getValue(CustomFeeField.GAS_PRICE),
                    gasLimit = parsed.getValue(CustomFeeField.GAS_LIMIT),
                )
            } else {
                CustomFee.Eip1559(
                    maxFeePerGas = parsed.getValue(CustomFeeField.MAX_FEE),
                    maxPriorityFeePerGas = parsed.getValue(CustomFeeField.PRIORITY_FEE),
                    gasLimit = parsed.getValue(CustomFeeField.GAS_LIMIT),
                )
            }
            is FeeMarket.Tron -> CustomFee.Tron(parsed.getValue(CustomFeeField.FEE_LIMIT))
        }
        // Success always carries an empty error map, keeping CustomFeeParse to its two shapes.
        return CustomFeeParse(fee = fee, errors = emptyMap())
    }
}
