/*
 * Checks a user-supplied custom fee for a replacement transaction and turns it into a
 * CustomFeeEvaluation. evaluateReplacementFee picks the Bitcoin or EVM path from the quote's plan.
 * The EVM path collects the generic fee issues and adds a REPLACEMENT_FEE_TOO_LOW issue for each
 * field below its bumped minimum. The Bitcoin path validates the rate, then runs
 * BitcoinReplacementBuilder and turns its Success, BelowMinimum or Failure result into a fee
 * option. A fee type that does not match the original transaction or market yields a
 * not-applicable result.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.EvmTransactionType
import java.math.BigInteger

// Custom-fee helpers for replacements. They reuse the generic `CustomFees` rules, then add the
// replacement-specific minimums from `EvmReplacementRules` over the displaced transaction's fees.

/** Combined custom-fee problems for a replacement: the generic fee rules + the replacement minimums. */
internal fun replacementCustomIssues(
    custom: CustomFee,
    original: EvmOriginal,
    market: FeeMarket.Evm,
): List<CustomFeeIssue> = when {
    custom is CustomFee.Eip1559 && original.type == EvmTransactionType.EIP1559 -> buildList {
        // The generic issues go first, so the replacement-minimum issues always follow them in the
        // list.
        addAll(CustomFees.evm1559Issues(custom, market))
        val minPriority = EvmReplacementRules.minimumBump(original.maxPriorityFeePerGas)
        val minMax = EvmReplacementRules.minimumBump(original.maxFeePerGas)
        // The check is strictly less-than, so a fee exactly equal to the bumped minimum adds no
        // issue.
        if (custom.maxFeePerGas < minMax) {
            add(CustomFeeIssue(CustomFeeIssueKind.REPLACEMENT_FEE_TOO_LOW, CustomFeeField.MAX_FEE, minMax))
        }
        if (custom.maxPriorityFeePerGas < minPriority) {
            add(CustomFeeIssue(CustomFeeIssueKind.REPLACEMENT_FEE_TOO_LOW, CustomFeeField.PRIORITY_FEE, minPriority))
        }
    }
    custom is CustomFee.Legacy && original.type == EvmTransactionType.LEGACY -> buildList {
        addAll(CustomFees.evmLegacyIssues(custom, market))
        // The legacy original's gas price is read from its maxFeePerGas field, so the bump is
        // applied to that value.
        val min = EvmReplacementRules.minimumBump(original.maxFeePerGas)
        if (custom.gasPrice < min) {
            add(CustomFeeIssue(CustomFeeIssueKind.REPLACEMENT_FEE_TOO_LOW, CustomFeeField.GAS_PRICE, min))
        }
    }
    else -> listOf(CustomFeeIssue.NotApplicable)
}

/** sat/vB needed so a BTC replacement's new fee clears [result]'s minimum, given its size. */
internal fun bitcoinReplacementTooLow(result: BitcoinReplacementBuilder.Result.BelowMinimum): CustomFeeIssue =
    // Report the minimum fee *rate* (sat/vB), not the absolute fee the transaction would need.
    CustomFeeIssue(
        CustomFeeIssueKind.REPLACEMENT_FEE_TOO_LOW,
        CustomFeeField.FEE_RATE,
        ceilDiv(result.minimumFee, BigInteger.valueOf(result.vsize.toLong())),
    )

/** Evaluates a custom fee for a replacement against the quote's market and the original transaction. */
internal fun evaluateReplacementFee(quote: ReplacementQuote, custom: CustomFee): CustomFeeEvaluation {
    return when (val plan = quote.plan) {
        is ReplacementPlan.Bitcoin -> evaluateBitcoinReplacement(quote, plan, custom)
        is ReplacementPlan.Evm -> evaluateEvmReplacement(quote, plan, custom)
    }
}

private fun evaluateBitcoinReplacement(
    quote: ReplacementQuote,
    plan: ReplacementPlan.Bitcoin,
    custom: CustomFee,
): CustomFeeEvaluation {
    // A custom fee that is not Bitcoin, or a market that is not Bitcoin, goes straight to the
    // not-applicable result.
    val market = quote.market as? FeeMarket.Bitcoin
    if (custom !is CustomFee.Bitcoin || market == null) {
        return CustomFees.notApplicable(custom)
    }
    val rate = custom.satPerVbyte
    val issues = CustomFees.bitcoinIssues(rate, market).toMutableList()
    // Any blocking generic issue stops here with no option, so the builder runs only for a usable
    // rate.
    if (issues.any { it.blocking }) return CustomFeeEvaluation(custom, null, issues)
    val tier = bitcoinTierFor(rate, market)
    val eta = bitcoinEtaSeconds(tier)
    return when (
        val result = BitcoinReplacementBuilder.build(
            plan.original, plan.ownScript, market.utxos, rate, quote.kind, false,
        )
    ) {
        is BitcoinReplacementBuilder.Result.Success -> CustomFeeEvaluation(
            custom,
            FeeOption(
                tier, result.fee, result.fee, eta,
                FeeParameters.Bitcoin(rate, result.vsize), result.amount, null, custom,
            ),
            issues,
        )
        is BitcoinReplacementBuilder.Result.BelowMinimum -> {
            // The minimum-rate issue is added but the option is still returned, priced at vsize
            // times the rate, for example 150 vB at 4 sat/vB gives 600.
            issues += bitcoinReplacementTooLow(result)
            val fee = BigInteger.valueOf(result.vsize.toLong()).multiply(BigInteger.valueOf(rate))
            CustomFeeEvaluation(
                custom,
                FeeOption(
                    tier, fee, fee, eta, FeeParameters.Bitcoin(rate, result.vsize),
                    quote.amount, null, custom,
                ),
                issues,
            )
        }
        is BitcoinReplacementBuilder.Result.Failure -> {
            // Failure gives no new size, so the fee is estimated from the original's vsize. The
            // option then carries the builder's error and a zero amount.
            val fee = BigInteger.valueOf(plan.original.vsize.toLong()).multiply(BigInteger.valueOf(rate))
            CustomFeeEvaluation(
                custom,
                FeeOption(
                    tier, fee, fee, eta, FeeParameters.Bitcoin(rate, plan.original.vsize),
                    BigInteger.ZERO, result.error, custom,
                ),
                issues,
            )
        }
    }
}

private fun evaluateEvmReplacement(
    quote: ReplacementQuote,
    plan: ReplacementPlan.Evm,
    custom: CustomFee,
): CustomFeeEvaluation {
    val market = quote.market as? FeeMarket.Evm
        ?: return CustomFees.notApplicable(custom)
    val issues = replacementCustomIssues(custom, plan.original, market)
    // A fee type that does not match the original, such as a Legacy fee for an EIP1559 original,
    // returns not applicable here. So the else branch below is reached only after these mismatched
    // cases have already returned.
    if (issues.contains(CustomFeeIssue.NotApplicable)) return CustomFees.notApplicable(custom)
    // Draft for the replacement's asset and amount, with no recipient.
    val draft = SendDraft(quote.asset, recipient = null, amount = quote.amount)
    val option = when (custom) {
        is CustomFee.Eip1559 -> CustomFees.evm1559CustomOption(custom, market, draft, quote.feeAsset)
        is CustomFee.Legacy -> CustomFees.evmLegacyCustomOption(custom, market, draft, quote.feeAsset)
        else -> null
    }
    // Non-blocking replacement issues travel with the option, so a fee below the minimum still
    // gets an option.
    return CustomFeeEvaluation(custom, option, issues)
}
