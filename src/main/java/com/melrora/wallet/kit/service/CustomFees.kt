/*
 * Checks user-entered custom fees and turns them into fee options for Bitcoin-family, Dogecoin,
 * EVM (EIP-1559 and legacy) and Tron fee markets. prefill seeds an entry from one tier of a quote.
 * evaluate dispatches on the quote's market, runs that market's issue checks, then builds a
 * FeeOption with the shared builders bitcoinFeeOption, evm1559Option, evmLegacyOption or
 * tronFeeOption. On the UTXO paths a blocking issue stops the build. On the EVM and Tron paths the
 * option is built alongside any issues. A custom fee whose variant doesn't match the market gets a
 * NotApplicable evaluation with no option, and the object keeps no state between calls.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.EvmTransactionType
import java.math.BigInteger

/** Prefill and validation of user-entered custom fees. */
object CustomFees {
    /**
     * Hard bounds for a Bitcoin-family rate in sat/vB; bitcoinIssues reports rates outside them
     * before comparing against the market's tiers.
     */
    const val MIN_SAT_PER_VBYTE = 1L
    const val MAX_SAT_PER_VBYTE = 10_000L
    /**
     * Ceiling for a Dogecoin rate; its floor comes from the market's minFeeRate instead of a
     * constant.
     */
    const val MAX_KOINU_PER_KILOBYTE = 1_000_000_000L

    /**
     * 100,000 × 10^9 wei (100,000 gwei), the shared cap for the EIP-1559 max fee, the priority fee
     * and the legacy gas price.
     */
    val MAX_GAS_PRICE_WEI = BigInteger.valueOf(100_000L).multiply(BigInteger.TEN.pow(9))
    /**
     * Fixed gas-limit floor and ceiling; gasLimitIssues checks these before the market's estimate.
     */
    val MIN_GAS_LIMIT = BigInteger.valueOf(21_000L)
    val MAX_GAS_LIMIT = BigInteger.valueOf(30_000_000L)

    /** Whether this implementation understands [quote]'s fee market. */
    fun isSupported(quote: FeeQuote): Boolean = when (val market = quote.market) {
        is FeeMarket.Bitcoin -> true
        is FeeMarket.Dogecoin -> true
        is FeeMarket.Evm -> true
        is FeeMarket.Tron -> market.parameters.feeLimit != null
        // A quote without a market can't take a custom fee, and a Tron market counts only when it
        // carries a fee limit, the one field a Tron custom fee sets.
        null -> false
    }

    /** A custom-entry seed taken from an existing [tier], or null when custom fees aren't supported. */
    fun prefill(quote: FeeQuote, tier: FeeTier = FeeTier.NORMAL): CustomFee? {
        // The support check comes first, so prefill returns null for a Tron quote lacking a fee
        // limit even before its parameters are read.
        if (!isSupported(quote)) return null
        // The seed copies the chosen tier's values unchanged; Xrp, Solana and Ton have no custom
        // form, and Tron yields null when its tier has no fee limit.
        return when (val parameters = quote.option(tier).parameters) {
            is FeeParameters.Bitcoin -> CustomFee.Bitcoin(parameters.satPerVbyte)
            is FeeParameters.Dogecoin -> CustomFee.Dogecoin(parameters.koinuPerKilobyte)
            is FeeParameters.Evm -> CustomFee.Eip1559(
                parameters.maxFeePerGas,
                parameters.maxPriorityFeePerGas,
                parameters.gasLimit,
            )
            is FeeParameters.EvmLegacy -> CustomFee.Legacy(parameters.gasPrice, parameters.gasLimit)
            is FeeParameters.Tron -> parameters.feeLimit?.let { CustomFee.Tron(it) }
            is FeeParameters.Xrp,
            is FeeParameters.Solana,
            is FeeParameters.Ton -> null
        }
    }

    /**
     * A matching typed fee seed for a replacement, taken from the Fast tier by default.
     */
    fun prefill(quote: ReplacementQuote, tier: FeeTier = FeeTier.FAST): CustomFee? {
        // Unlike the send prefill there is no isSupported gate here; only Bitcoin and EVM
        // parameters produce a seed, so Dogecoin and Tron replacements always get null.
        return when (val parameters = quote.option(tier).parameters) {
            is FeeParameters.Bitcoin -> CustomFee.Bitcoin(parameters.satPerVbyte)
            is FeeParameters.Evm -> CustomFee.Eip1559(
                parameters.maxFeePerGas,
                parameters.maxPriorityFeePerGas,
                parameters.gasLimit,
            )
            is FeeParameters.EvmLegacy -> CustomFee.Legacy(parameters.gasPrice, parameters.gasLimit)
            is FeeParameters.Tron,
            is FeeParameters.Dogecoin,
            is FeeParameters.Xrp,
            is FeeParameters.Solana,
            is FeeParameters.Ton -> null
        }
    }

    fun evaluate(quote: FeeQuote, draft: SendDraft, custom: CustomFee): CustomFeeEvaluation {
        // Without a market nothing can be checked, so the fee is reported NotApplicable with no
        // option.
        val market = quote.market ?: return notApplicable(custom)
        // Each evaluator first checks that the custom variant matches its market and falls back to
        // notApplicable otherwise.
        return when (market) {
            is FeeMarket.Bitcoin -> evaluateBitcoin(quote, market, draft, custom)
            is FeeMarket.Dogecoin -> evaluateDogecoin(quote, market, draft, custom)
            is FeeMarket.Evm -> evaluateEvm(quote, market, draft, custom)
            is FeeMarket.Tron -> evaluateTron(quote, market, draft, custom)
        }
    }

    /**
     * Replacements are evaluated without a send draft.
     */
    fun evaluateReplacement(quote: ReplacementQuote, custom: CustomFee): CustomFeeEvaluation =
        evaluateReplacementFee(quote, custom)

    /**
     * The evaluation carries no option and a single NotApplicable issue, so callers can tell a
     * variant mismatch from a failed bound.
     */
    internal fun notApplicable(custom: CustomFee): CustomFeeEvaluation =
        CustomFeeEvaluation(custom, null, listOf(CustomFeeIssue.NotApplicable))

    /**
     * limit is the bound shown to the user for the offending field; null when no bound applies.
     */
    private fun issue(
        kind: CustomFeeIssueKind,
        field: CustomFeeField,
        limit: BigInteger? = null,
    ): CustomFeeIssue = CustomFeeIssue(kind, field, limit)

    /**
     * The when takes only the first matching branch, so at most one issue is produced: hard bounds
     * first, then the tier comparisons. With hourFee 5 and fastestFee 20, a rate of 3 gives
     * BELOW_SLOW_TIER with limit 5, 41 gives ABOVE_FAST_TIER, 40 gives no issue and 0 gives
     * BELOW_NETWORK_MINIMUM.
     */
    internal fun bitcoinIssues(rate: Long, market: FeeMarket.Bitcoin): List<CustomFeeIssue> = buildList {
        when {
            rate < MIN_SAT_PER_VBYTE ->
                add(issue(CustomFeeIssueKind.BELOW_NETWORK_MINIMUM, CustomFeeField.FEE_RATE, BigInteger.valueOf(MIN_SAT_PER_VBYTE)))
            rate > MAX_SAT_PER_VBYTE ->
                add(issue(CustomFeeIssueKind.TOO_LARGE, CustomFeeField.FEE_RATE, BigInteger.valueOf(MAX_SAT_PER_VBYTE)))
            rate < market.hourFee ->
                add(issue(CustomFeeIssueKind.BELOW_SLOW_TIER, CustomFeeField.FEE_RATE, BigInteger.valueOf(market.hourFee)))
            // The fast-tier check flags rates above twice fastestFee; doubling in BigInteger keeps
            // a large Long from overflowing, and the reported limit is fastestFee itself.
            BigInteger.valueOf(rate) > BigInteger.valueOf(market.fastestFee).shiftLeft(1) ->
                add(issue(CustomFeeIssueKind.ABOVE_FAST_TIER, CustomFeeField.FEE_RATE, BigInteger.valueOf(market.fastestFee)))
        }
    }

    private fun evaluateBitcoin(
        quote: FeeQuote,
        market: FeeMarket.Bitcoin,
        draft: SendDraft,
        custom: CustomFee,
    ): CustomFeeEvaluation {
        if (custom !is CustomFee.Bitcoin) return notApplicable(custom)
        val issues = bitcoinIssues(custom.satPerVbyte, market)
        // Blocking issues stop here with a null option; non-blocking ones still produce an option
        // and are returned with it.
        if (issues.any(CustomFeeIssue::blocking)) return CustomFeeEvaluation(custom, null, issues)
        val tier = bitcoinTierFor(custom.satPerVbyte, market)
        val option = bitcoinFeeOption(
            tier = tier,
            rate = custom.satPerVbyte,
            asset = quote.asset,
            utxos = market.utxos,
            recipient = market.recipient,
            draft = draft,
            custom = custom,
            policy = market.policy,
            etaSeconds = if (quote.asset.network.family == ChainFamily.BITCOIN) {
                // Bitcoin proper uses its own ETA table, while other UTXO networks look up the ETA
                // by network and tier.
                bitcoinEtaSeconds(tier)
            } else {
                utxoEtaSeconds(quote.asset.network, tier)
            },
        )
        return CustomFeeEvaluation(custom, option, issues)
    }

    /**
     * Same first-match order as bitcoinIssues. For example, with fastRate 1,000,000, any rate
     * above 2,000,000 that passed the earlier checks is flagged ABOVE_FAST_TIER.
     */
    internal fun dogecoinIssues(rate: Long, market: FeeMarket.Dogecoin): List<CustomFeeIssue> = buildList {
        when {
            rate < market.minFeeRate ->
                add(issue(CustomFeeIssueKind.BELOW_NETWORK_MINIMUM, CustomFeeField.FEE_RATE, BigInteger.valueOf(market.minFeeRate)))
            rate > MAX_KOINU_PER_KILOBYTE ->
                add(issue(CustomFeeIssueKind.TOO_LARGE, CustomFeeField.FEE_RATE, BigInteger.valueOf(MAX_KOINU_PER_KILOBYTE)))
            rate < market.slowRate ->
                add(issue(CustomFeeIssueKind.BELOW_SLOW_TIER, CustomFeeField.FEE_RATE, BigInteger.valueOf(market.slowRate)))
            BigInteger.valueOf(rate) > BigInteger.valueOf(market.fastRate).shiftLeft(1) ->
                add(issue(CustomFeeIssueKind.ABOVE_FAST_TIER, CustomFeeField.FEE_RATE, BigInteger.valueOf(market.fastRate)))
        }
    }

    private fun evaluateDogecoin(
        quote: FeeQuote,
        market: FeeMarket.Dogecoin,
        draft: SendDraft,
        custom: CustomFee,
    ): CustomFeeEvaluation {
        if (custom !is CustomFee.Dogecoin) return notApplicable(custom)
        val issues = dogecoinIssues(custom.koinuPerKilobyte, market)
        if (issues.any(CustomFeeIssue::blocking)) return CustomFeeEvaluation(custom, null, issues)
        val tier = dogecoinTierFor(custom.koinuPerKilobyte, market)
        // Dogecoin reuses the Bitcoin option builder, passing koinu per kilobyte as the rate.
        val option = bitcoinFeeOption(
            tier = tier,
            rate = custom.koinuPerKilobyte,
            asset = quote.asset,
            utxos = market.utxos,
            recipient = market.recipient,
            draft = draft,
            custom = custom,
            policy = market.policy,
            etaSeconds = utxoEtaSeconds(quote.asset.network, tier),
        )
        return CustomFeeEvaluation(custom, option, issues)
    }

    /**
     * At most one gas-limit issue is produced. With a market minimumGasLimit of 65,000, a limit of
     * 50,000 passes the fixed floor but gets GAS_LIMIT_BELOW_ESTIMATE with limit 65,000.
     */
    private fun gasLimitIssues(gasLimit: BigInteger, market: FeeMarket.Evm): List<CustomFeeIssue> = buildList {
        when {
            gasLimit < MIN_GAS_LIMIT ->
                add(issue(CustomFeeIssueKind.GAS_LIMIT_BELOW_MINIMUM, CustomFeeField.GAS_LIMIT, MIN_GAS_LIMIT))
            gasLimit > MAX_GAS_LIMIT ->
                add(issue(CustomFeeIssueKind.TOO_LARGE, CustomFeeField.GAS_LIMIT, MAX_GAS_LIMIT))
            gasLimit < market.minimumGasLimit ->
                add(issue(CustomFeeIssueKind.GAS_LIMIT_BELOW_ESTIMATE, CustomFeeField.GAS_LIMIT, market.minimumGasLimit))
        }
    }

    /**
     * Two independent when blocks plus the gas-limit checks, so up to three issues: one each for
     * the max fee, the priority fee and the gas limit.
     */
    internal fun evm1559Issues(custom: CustomFee.Eip1559, market: FeeMarket.Evm): List<CustomFeeIssue> = buildList {
        val base = market.baseFeePerGas
        val maxFee = custom.maxFeePerGas
        val priority = custom.maxPriorityFeePerGas
        when {
            maxFee <= BigInteger.ZERO ->
                add(issue(CustomFeeIssueKind.BELOW_NETWORK_MINIMUM, CustomFeeField.MAX_FEE, BigInteger.ONE))
            maxFee > MAX_GAS_PRICE_WEI ->
                add(issue(CustomFeeIssueKind.TOO_LARGE, CustomFeeField.MAX_FEE, MAX_GAS_PRICE_WEI))
            maxFee < base ->
                add(issue(CustomFeeIssueKind.MAX_FEE_BELOW_BASE_FEE, CustomFeeField.MAX_FEE, base))
            // Integer form of maxFee < 1.2 × base. With base 100 gwei, a max fee of 110 gives 550
            // < 600 and is flagged, while 120 gives 600, which passes.
            maxFee * BigInteger.valueOf(5) < base * BigInteger.valueOf(6) ->
                add(issue(CustomFeeIssueKind.MAX_FEE_NEAR_BASE_FEE, CustomFeeField.MAX_FEE, base))
        }

        // A negative market minimum is clamped to zero so the priority floor is never negative.
        val priorityFloor = market.minPriorityFeePerGas.max(BigInteger.ZERO)
        when {
            priority < priorityFloor || priority < BigInteger.ZERO ->
                add(issue(CustomFeeIssueKind.BELOW_NETWORK_MINIMUM, CustomFeeField.PRIORITY_FEE, priorityFloor))
            priority > MAX_GAS_PRICE_WEI ->
                add(issue(CustomFeeIssueKind.TOO_LARGE, CustomFeeField.PRIORITY_FEE, MAX_GAS_PRICE_WEI))
            // Compared only when the max fee is positive; a non-positive max fee is already
            // reported on the MAX_FEE field.
            maxFee > BigInteger.ZERO && priority > maxFee ->
                add(issue(CustomFeeIssueKind.PRIORITY_FEE_ABOVE_MAX_FEE, CustomFeeField.PRIORITY_FEE, maxFee))
            // The effective gas price for the entered fees is compared with twice base plus the
            // fast-tier priority value, and the reported limit is that fast-tier priority value.
            evmEffectiveGasPrice(base, priority, maxFee) >
                (base + evmTierValue(FeeTier.FAST, market.suggestedPriorityFeePerGas)).shiftLeft(1) ->
                add(issue(CustomFeeIssueKind.ABOVE_FAST_TIER, CustomFeeField.PRIORITY_FEE, evmTierValue(FeeTier.FAST, market.suggestedPriorityFeePerGas)))
        }

        // Gas-limit issues are appended after both fee-field checks.
        addAll(gasLimitIssues(custom.gasLimit, market))
    }

    /**
     * Same first-match structure as the EIP-1559 checks, with the network minimum raised to at
     * least 1 wei.
     */
    internal fun evmLegacyIssues(custom: CustomFee.Legacy, market: FeeMarket.Evm): List<CustomFeeIssue> = buildList {
        val networkMinimum = market.minGasPrice.max(BigInteger.ONE)
        val suggested = market.gasPrice
        when {
            custom.gasPrice < networkMinimum ->
                add(issue(CustomFeeIssueKind.BELOW_NETWORK_MINIMUM, CustomFeeField.GAS_PRICE, networkMinimum))
            custom.gasPrice > MAX_GAS_PRICE_WEI ->
                add(issue(CustomFeeIssueKind.TOO_LARGE, CustomFeeField.GAS_PRICE, MAX_GAS_PRICE_WEI))
            // When the market has no suggested gas price, only the hard bounds are checked.
            suggested != null && custom.gasPrice < suggested ->
                add(issue(CustomFeeIssueKind.BELOW_SLOW_TIER, CustomFeeField.GAS_PRICE, suggested))
            suggested != null && custom.gasPrice > evmTierValue(FeeTier.FAST, suggested).shiftLeft(1) ->
                add(issue(CustomFeeIssueKind.ABOVE_FAST_TIER, CustomFeeField.GAS_PRICE, evmTierValue(FeeTier.FAST, suggested)))
        }
        addAll(gasLimitIssues(custom.gasLimit, market))
    }

    /**
     * Picks the highest tier whose threshold the value reaches. The reference base is the
     * suggested priority fee for EIP-1559 and the suggested gas price for legacy.
     */
    internal fun evmTierFor(value: BigInteger, base: BigInteger): FeeTier = when {
        value >= evmTierValue(FeeTier.FAST, base) -> FeeTier.FAST
        value >= evmTierValue(FeeTier.NORMAL, base) -> FeeTier.NORMAL
        else -> FeeTier.SLOW
    }

    private fun evaluateEvm(
        quote: FeeQuote,
        market: FeeMarket.Evm,
        draft: SendDraft,
        custom: CustomFee,
    ): CustomFeeEvaluation = when {
        // The custom variant must match the market's transaction type; an EIP-1559 fee on a legacy
        // market falls to notApplicable. The option is built even when issues exist.
        custom is CustomFee.Eip1559 && market.transactionType == EvmTransactionType.EIP1559 -> {
            val issues = evm1559Issues(custom, market)
            CustomFeeEvaluation(
                customFee = custom,
                option = evm1559CustomOption(custom, market, draft, quote.feeAsset),
                issues = issues,
            )
        }
        custom is CustomFee.Legacy && market.transactionType == EvmTransactionType.LEGACY -> {
            val issues = evmLegacyIssues(custom, market)
            CustomFeeEvaluation(
                customFee = custom,
                option = evmLegacyCustomOption(custom, market, draft, quote.feeAsset),
                issues = issues,
            )
        }
        else -> notApplicable(custom)
    }

    /** An EIP-1559 option for [custom], or null when its gas limit, max fee or priority fee can't be used. */
    internal fun evm1559CustomOption(
        custom: CustomFee.Eip1559,
        market: FeeMarket.Evm,
        draft: SendDraft,
        native: Asset,
    ): FeeOption? {
        // Only values that can't form a transaction return null here; out-of-range but usable
        // values stay as issues while an option is still built.
        if (custom.gasLimit <= BigInteger.ZERO ||
            custom.maxFeePerGas <= BigInteger.ZERO ||
            custom.maxPriorityFeePerGas < BigInteger.ZERO
        ) {
            return null
        }
        // The market's base fee, balances and L1 fee with its reserve are passed through, so the
        // option's cost reflects those as well as the entered values.
        return evm1559Option(
            evmTierFor(custom.maxPriorityFeePerGas, market.suggestedPriorityFeePerGas),
            custom.gasLimit,
            market.baseFeePerGas,
            custom.maxPriorityFeePerGas,
            custom.maxFeePerGas,
            draft,
            native,
            market.nativeBalance,
            market.tokenBalance,
            custom,
            market.l1Fee,
            market.l1FeeReserve,
        )
    }

    /** A legacy option for [custom], or null when its gas limit or gas price isn't positive. */
    internal fun evmLegacyCustomOption(
        custom: CustomFee.Legacy,
        market: FeeMarket.Evm,
        draft: SendDraft,
        native: Asset,
    ): FeeOption? {
        // Gas limit and gas price must both be positive for an option to be built.
        if (custom.gasLimit <= BigInteger.ZERO || custom.gasPrice <= BigInteger.ZERO) {
            return null
        }
        // With no suggested market price, the entered price serves as its own reference for
        // choosing the tier.
        return evmLegacyOption(
            evmTierFor(custom.gasPrice, market.gasPrice ?: custom.gasPrice),
            custom.gasLimit,
            custom.gasPrice,
            draft,
            native,
            market.nativeBalance,
            market.tokenBalance,
            custom,
        )
    }

    private fun evaluateTron(
        quote: FeeQuote,
        market: FeeMarket.Tron,
        draft: SendDraft,
        custom: CustomFee,
    ): CustomFeeEvaluation {
        // Custom Tron fees apply only to token sends, and only when the market carries a fee limit
        // to replace.
        if (custom !is CustomFee.Tron || !draft.asset.isToken || market.parameters.feeLimit == null) {
            return notApplicable(custom)
        }
        val issues = tronIssues(custom, market)
        // Only the fee limit is replaced; the other market parameters are kept, and the option is
        // built even when issues were found.
        val parameters = market.parameters.copy(feeLimit = custom.feeLimit)
        val option = tronFeeOption(
            parameters = parameters,
            draft = draft,
            native = quote.feeAsset,
            nativeBalance = market.nativeBalance,
            assetBalance = market.assetBalance,
            custom = custom,
        )
        return CustomFeeEvaluation(custom, option, issues)
    }

    /**
     * First match wins. With fullEnergyCost 30,000,000, a fee limit of 20,000,000 gets
     * FEE_LIMIT_BELOW_ESTIMATE with limit 30,000,000, while a non-positive limit is reported
     * against a minimum of 1.
     */
    internal fun tronIssues(custom: CustomFee.Tron, market: FeeMarket.Tron): List<CustomFeeIssue> = buildList {
        when {
            custom.feeLimit <= BigInteger.ZERO ->
                add(issue(CustomFeeIssueKind.BELOW_NETWORK_MINIMUM, CustomFeeField.FEE_LIMIT, BigInteger.ONE))
            custom.feeLimit > market.maxFeeLimit ->
                add(issue(CustomFeeIssueKind.TOO_LARGE, CustomFeeField.FEE_LIMIT, market.maxFeeLimit))
            custom.feeLimit < market.fullEnergyCost ->
                add(issue(CustomFeeIssueKind.FEE_LIMIT_BELOW_ESTIMATE, CustomFeeField.FEE_LIMIT, market.fullEnergyCost))
        }
    }
}
