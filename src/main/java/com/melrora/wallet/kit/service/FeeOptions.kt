package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.bitcoin.BitcoinRecipient
import com.melrora.wallet.kit.bitcoin.CoinSelectionError
import com.melrora.wallet.kit.bitcoin.CoinSelectionResult
import com.melrora.wallet.kit.bitcoin.CoinSelector
import com.melrora.wallet.kit.bitcoin.Utxo
import com.melrora.wallet.kit.bitcoin.UtxoPolicy
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.EvmFeePolicy
import com.melrora.wallet.kit.chains.Network
import java.math.BigInteger

/**
 * This is the fixed gas cost of a plain native value transfer with no calldata.
 */
val EVM_NATIVE_TRANSFER_GAS: BigInteger = BigInteger.valueOf(21_000)
val EVM_MIN_TIER_PRIORITY_FEE: BigInteger = BigInteger.valueOf(100_000_000) // 0.1 gwei
/**
 * Tron has one tier, so a single ETA is used for every option.
 */
const val TRON_ETA_SECONDS = 60L

/**
 * Total value of [utxos].
 *
 * @param utxos UTXOs to add up.
 * @return Sum of the UTXO values.
 */
internal fun sumOf(utxos: List<Utxo>): BigInteger =
    utxos.fold(BigInteger.ZERO) { acc, u -> acc + u.value }

/**
 * Drops tiers whose parameters, fee and max fee are identical to another tier's, keeping one tier
 * per distinct fee (preferring normal, then fast, then slow). The survivors keep their input order.
 *
 * @param options Fee options to collapse.
 * @return The options whose tier survived the collapse.
 */
internal fun collapseEqualTiers(options: List<FeeOption>): List<FeeOption> {
    val preference = listOf(FeeTier.NORMAL, FeeTier.FAST, FeeTier.SLOW)
    // Sorting by preference before distinctBy makes the first, and therefore kept, member of each
    // duplicate group the preferred tier. sortedBy is stable, so options of the same tier keep
    // their input order.
    val kept = options
        .sortedBy { preference.indexOf(it.tier) }
        .distinctBy { Triple(it.parameters, it.fee, it.maxFee) }
        .map { it.tier }
        .toSet()
    // Filtering the original list rather than returning the sorted one keeps the caller's order
    // for the surviving tiers.
    return options.filter { it.tier in kept }
}

/**
 * These are fixed ETAs of 10, 30 and 60 minutes, independent of the fee rate.
 */
internal fun bitcoinEtaSeconds(tier: FeeTier): Long = when (tier) {
    FeeTier.FAST -> 600
    FeeTier.NORMAL -> 1_800
    FeeTier.SLOW -> 3_600
}

/**
 * Estimated bitcoin spend size (one input + recipient + change output).
 *
 * @param recipient Recipient used to infer the output script shape.
 * @param policy UTXO policy used to estimate the size.
 * @return Estimated transaction size in virtual bytes.
 */
internal fun bitcoinTypicalVsize(recipient: BitcoinRecipient, policy: UtxoPolicy = UtxoPolicy.BITCOIN): Int =
    policy.estimateSize(
        inputCount = 1,
        outputScriptLengths = listOf(recipient.scriptPubKey.size, policy.changeScriptLength),
    )

/**
 * Maps a [CoinSelectionError] onto one of the existing model-level [WalletError] values, so UTXO-chain
 * callers receive the same user-facing error vocabulary as the other chain families.
 *
 * @param error Selection failure produced by [CoinSelector].
 * @param recipient Recipient used to derive the dust-limit error payload when reached.
 * @param sendMax Whether the caller is evaluating sweep-all semantics.
 * @param policy UTXO policy that supplies any policy-overridden dust limit.
 * @return The matching model-level wallet error.
 */
internal fun bitcoinSelectionError(
    error: CoinSelectionError,
    recipient: BitcoinRecipient,
    sendMax: Boolean,
    policy: UtxoPolicy = UtxoPolicy.BITCOIN,
): WalletError = when (error) {
    // For send-max the balance left after the fee is below dust; otherwise the requested amount is.
    CoinSelectionError.AMOUNT_BELOW_DUST ->
        if (sendMax) {
            WalletError.BalanceBelowFee
        } else {
            // A dust limit from the policy overrides the default for the recipient's script type.
            WalletError.AmountBelowDust(
                policy.dustLimit(recipient.type) ?: BigInteger.valueOf(recipient.type.dustLimit),
            )
        }

    // For send-max the balance cannot cover the fee, so classify it as balance-below-fee.
    CoinSelectionError.INSUFFICIENT_FUNDS ->
        if (sendMax) WalletError.BalanceBelowFee else WalletError.InsufficientFundsWithFee
}

/**
 * Maps a [UtxoPolicy]'s fee style onto the matching [FeeParameters] variant, so callers never pick a variant manually.
 *
 * @param policy UTXO policy whose fee rule determines the parameter variant.
 * @param rate Chain-native fee rate in minor units.
 * @param size Estimated transaction size in bytes.
 * @return The strongly typed [FeeParameters] for the policy's fee style.
 */
internal fun utxoFeeParameters(policy: UtxoPolicy, rate: Long, size: Int): FeeParameters =
    if (policy.feeRatePerKilobyte) FeeParameters.Dogecoin(rate, size)
    else FeeParameters.Bitcoin(rate, size)

/**
 * Builds a [FeeOption] for a Bitcoin tier from currently-available UTXOs. Always runs coin selection
 * in `sendMax` mode for the maxSendable preview, and again against the user's `draft.amount` when a
 * positive amount is set.
 *
 * When coin selection fails or no amount is set, the fee is estimated at the typical vsize.
 *
 * @param tier Fee tier represented by the option.
 * @param rate Sat/vB fee rate for the tier.
 * @param asset Bitcoin asset being spent.
 * @param utxos Currently-available UTXOs eligible for this spend.
 * @param recipient Recipient used to estimate and select the transaction.
 * @param draft Normalized send draft carrying the requested amount or sweep-all flag.
 * @param custom Optional custom tier label metadata to preserve on the option.
 * @param policy UTXO policy selecting coin-selection and fee rules.
 * @param etaSeconds Estimated confirmation time reported on the option.
 * @return Fee option describing spend amount, max-sendable amount, and any selection error.
 */
internal fun bitcoinFeeOption(
    tier: FeeTier,
    rate: Long,
    asset: Asset,
    utxos: List<Utxo>,
    recipient: BitcoinRecipient,
    draft: SendDraft,
    custom: CustomFee? = null,
    policy: UtxoPolicy = UtxoPolicy.BITCOIN,
    etaSeconds: Long = bitcoinEtaSeconds(tier),
): FeeOption {
    val spendable = sumOf(utxos)
    // The send-max selection always runs, because maxSendable is reported on every option,
    // including failed and amount-less ones.
    val maxSelection = CoinSelector.select(utxos, recipient, amount = null, feeRate = rate, sendMax = true, policy = policy)
    // A failed sweep reports zero as the sendable maximum.
    val maxSendable = (maxSelection as? CoinSelectionResult.Success)?.amount ?: BigInteger.ZERO
    val selection: CoinSelectionResult? = when {
        // The sweep result is reused here rather than selected a second time.
        draft.sendMax -> maxSelection
        // A null, zero or negative amount falls to null, which gives an unblocked typical-size
        // estimate rather than an error.
        draft.amount?.signum()?.let { it > 0 } == true ->
            CoinSelector.select(utxos, recipient, draft.amount, rate, sendMax = false, policy = policy)
        else -> null
    }
    // Both fee and maxFee equal the single UTXO fee, because the fee is fixed once inputs are
    // chosen.
    return when (selection) {
        // The fee and size come from the actual selection.
        is CoinSelectionResult.Success -> FeeOption(
            tier = tier,
            fee = selection.fee,
            maxFee = selection.fee,
            etaSeconds = etaSeconds,
            parameters = utxoFeeParameters(policy, rate, selection.vsize),
            maxSendable = maxSendable,
            custom = custom,
        )
        // Selection failed: report a typical-size fee estimate and block the option with an error. An
        // amount above the total UTXO value is reported as insufficient funds; other failures are mapped
        // from the selection error.
        is CoinSelectionResult.Failure -> {
            val typicalVsize = bitcoinTypicalVsize(recipient, policy)
            val typicalFee = policy.fee(typicalVsize, rate)
            // Asking for more than the total UTXO value is reported as InsufficientFunds before
            // the selection error is mapped. This keeps an over-balance amount from surfacing as a
            // fee or dust problem. Send-max never takes this branch.
            val error = if (!draft.sendMax && draft.amount != null && draft.amount > spendable) WalletError.InsufficientFunds(asset)
            else bitcoinSelectionError(selection.error, recipient, draft.sendMax, policy)
            FeeOption(
                tier = tier,
                fee = typicalFee,
                maxFee = typicalFee,
                etaSeconds = etaSeconds,
                parameters = utxoFeeParameters(policy, rate, typicalVsize),
                maxSendable = maxSendable,
                error = error,
                custom = custom,
            )
        }

        // No amount info: headline a typical-size estimate, unblocked.
        null -> {
            val typicalVsize = bitcoinTypicalVsize(recipient, policy)
            val typicalFee = policy.fee(typicalVsize, rate)
            FeeOption(
                tier = tier,
                fee = typicalFee,
                maxFee = typicalFee,
                etaSeconds = etaSeconds,
                parameters = utxoFeeParameters(policy, rate, typicalVsize),
                maxSendable = maxSendable,
                custom = custom,
            )
        }
    }
}

/**
 * ETA in seconds for [tier] on [network]: the provider's estimated confirmation blocks for that
 * tier multiplied by the chain's block interval (clamped to at least one second), rounded up to
 * whole seconds.
 *
 * The block count comes from the provider per tier when present (`UtxoFeePolicy.estimateFeeBlocks`),
 * else from a fixed 2/6/12 blocks table for fast/normal/slow.
 */
public fun utxoEtaSeconds(network: Network, tier: FeeTier): Long {
    // A block count from the provider for this tier takes precedence over the fixed table.
    val tierBlocks = network.utxoFees?.estimateFeeBlocks?.get(tier)
    val blocks = tierBlocks
        ?: when (tier) {
            FeeTier.FAST -> 2
            FeeTier.NORMAL -> 6
            FeeTier.SLOW -> 12
        }
    // Seconds = blocks * interval-ms / 1000, rounded up so a sub-second total still reads as at least 1s.
    val millis = network.blockTimeMillis.coerceAtLeast(1_000L)
    // Adding 999 before dividing by 1_000 makes this a ceiling. With 600_000 ms blocks and the
    // normal default of 6 blocks, the result is 3_600_000 / 1_000 = 3_600 s. Because of the clamp,
    // each block counts at least one second.
    return ((millis * blocks) + 999) / 1_000
}

/**
 * Identify which Bitcoin tier a sat/vB rate corresponds to in the fetched [FeeMarket.Bitcoin].
 * Values that fall below the normal tier report `SLOW`.
 *
 * @param rate Sat/vB fee-rate candidate to classify.
 * @param market Bitcoin fee market whose fastest and half-hour rates define the boundaries.
 * @return The tier whose boundary the rate falls into.
 */
internal fun bitcoinTierFor(rate: Long, market: FeeMarket.Bitcoin): FeeTier = when {
    // Boundaries are inclusive, so a rate equal to fastestFee is FAST and one equal to halfHourFee
    // is NORMAL.
    rate >= market.fastestFee -> FeeTier.FAST
    rate >= market.halfHourFee -> FeeTier.NORMAL
    else -> FeeTier.SLOW
}

/**
 * Identify which Dogecoin tier a sat/KB rate corresponds to in the fetched [FeeMarket.Dogecoin].
 * Rates below the normal band degrade to `SLOW`.
 *
 * @param rate Sat/KB fee-rate candidate to classify.
 * @param market Dogecoin fee market whose fast and normal rates define the boundaries.
 * @return The tier whose boundary the rate falls into.
 */
internal fun dogecoinTierFor(rate: Long, market: FeeMarket.Dogecoin): FeeTier = when {
    // Boundaries are inclusive. Anything under normalRate, including zero, is SLOW.
    rate >= market.fastRate -> FeeTier.FAST
    rate >= market.normalRate -> FeeTier.NORMAL
    else -> FeeTier.SLOW
}

/**
 * ETA (seconds) for [tier] on an EVM [network]: the block interval times 1.25 (fast), 2.5 (normal)
 * or 5 (slow) blocks, rounded up to whole seconds.
 *
 * [network] supplies [Network.blockTimeMillis]; `null` or a non-positive interval falls back to
 * 12-second blocks. The interval is clamped to at least one second.
 *
 * @param tier Fee tier whose block multiplier drives the prediction.
 * @param network Optional network supplying the block interval.
 * @return Rounded-up estimated confirmation time in seconds.
 */
public fun evmEtaSeconds(tier: FeeTier, network: Network? = null): Long {
    // Falls back to a 12s block when the network has no positive interval.
    val millis = network?.blockTimeMillis?.takeIf { it > 0 } ?: 12_000L
    // The clamp keeps a sub-second interval from producing a zero ETA.
    val blockMillis = millis.coerceAtLeast(1_000)
    val percent = when (tier) {
        FeeTier.FAST -> 125L // 1.25 blocks
        FeeTier.NORMAL -> 250L // 2.5 blocks
        FeeTier.SLOW -> 500L // 5 blocks
    }
    // Tier percent is blocks times 100 and blockMillis is in milliseconds, so dividing by 100_000
    // gives seconds; adding 99_999 first rounds up. With 12_000 ms blocks: fast = (1_500_000 +
    // 99_999) / 100_000 = 15 s, normal = 30 s, slow = 60 s.
    return (blockMillis * percent + 99_999L) / 100_000L
}

internal fun ceilDiv(a: BigInteger, b: BigInteger): BigInteger {
    val (q, r) = a.divideAndRemainder(b)
    // BigInteger division truncates toward zero, and the remainder takes the dividend's sign. A
    // positive remainder therefore means the quotient was rounded down and needs one added.
    return if (r.signum() > 0) q + BigInteger.ONE else q
}

/**
 * Legacy-gas per-tier unit price derived from a `eth_gasPrice` [base]:
 * slow = base, normal = 1.25×base, fast = 1.5×base. Integer math with ceiling rounding.
 *
 * @param tier Fee tier to price.
 * @param base `eth_gasPrice` base value.
 * @return Per-tier gas price derived from [base].
 */
internal fun evmTierValue(tier: FeeTier, base: BigInteger): BigInteger = when (tier) {
    FeeTier.SLOW -> base
    // Ceiling division keeps a tier from pricing below its exact multiple. With base 10, normal =
    // ceil(50 / 4) = 13 and fast = ceil(30 / 2) = 15.
    FeeTier.NORMAL -> ceilDiv(base * BigInteger.valueOf(5), BigInteger.valueOf(4))
    FeeTier.FAST -> ceilDiv(base * BigInteger.valueOf(3), BigInteger.TWO)
}

/**
 * Policy-aware per-tier gas price: [base] scaled by the [policy]'s percent multiplier for [tier],
 * rounded up.
 *
 * @param tier Fee tier to price.
 * @param base `eth_gasPrice` base value.
 * @param policy EVM fee policy providing the tier multipliers.
 * @return Per-tier gas price derived from [base] and [policy].
 */
internal fun evmTierValue(tier: FeeTier, base: BigInteger, policy: EvmFeePolicy): BigInteger =
    ceilDiv(base * BigInteger.valueOf(policy.multiplierPercent(tier).toLong()), BigInteger.valueOf(100))

/**
 * Effective EIP-1559 unit price charged for a tx signed with these caps:
 * `min(maxFeePerGas, baseFee + priorityFee)`.
 *
 * @param baseFee Current EIP-1559 base fee.
 * @param priority Priority fee (miner tip).
 * @param maxFeePerGas Maximum fee cap chosen by the caller.
 * @return Effective per-gas price.
 */
internal fun evmEffectiveGasPrice(baseFee: BigInteger, priority: BigInteger, maxFeePerGas: BigInteger): BigInteger =
    (baseFee + priority).min(maxFeePerGas)

/**
 * Builds an EVM fee option, deriving the guard and shape from whether a token balance is supplied
 * ([tokenBalance] for a token send, [nativeBalance] alone for a native send).
 *
 * @param tier Fee tier represented by the option.
 * @param parameters Chain-specific fee parameters for the selected shape.
 * @param fee Total fee in wei.
 * @param maxFee Maximum fee the user may incur, in wei.
 * @param draft Normalized send draft carrying the requested amount.
 * @param native Native asset, used in fee-balance error payloads and as the ETA network source.
 * @param nativeBalance Spendable native balance for the sending address.
 * @param tokenBalance Spendable token balance, if an ERC-20 source is supplied.
 * @param custom Optional custom fee tier label.
 * @param network Network supplying the block interval for the ETA estimate.
 * @return Fee option describing the fee, balance feasibility, and ETA.
 */
internal fun evmFeeOption(
    tier: FeeTier,
    parameters: FeeParameters,
    fee: BigInteger,
    maxFee: BigInteger,
    draft: SendDraft,
    native: Asset,
    nativeBalance: BigInteger,
    tokenBalance: BigInteger?,
    custom: CustomFee? = null,
    network: Network? = null,
): FeeOption {
    val maxSendable: BigInteger
    val error: WalletError?

    if (tokenBalance != null) {
        // Token send: the full fee is a hard native-balance guard, then the token itself. The
        // value opened to the user is the token balance.
        maxSendable = tokenBalance
        error = when {
            // The native-fee guard is checked first, so a wallet lacking gas reports
            // InsufficientFeeBalance even when the token amount is also too high.
            nativeBalance < maxFee -> WalletError.InsufficientFeeBalance(native)
            draft.amount != null && draft.amount > tokenBalance -> WalletError.InsufficientFunds(draft.asset)
            else -> null
        }
    } else {
        // Native send: everything is the same currency, so the fee is subtracted from the balance
        // (clamped at zero). A requested amount that does not fit after the fee is an error.
        maxSendable = (nativeBalance - maxFee).orZeroIfNegative()
        error = when {
            // With no amount there is no error, but maxSendable is still computed for the preview.
            draft.amount == null -> null
            // Check order matters. An amount above the balance alone is InsufficientFunds; only an
            // amount that fits on its own but not with the fee is InsufficientFundsWithFee. With
            // balance 100 and maxFee 5, amount 98 gives WithFee, and maxSendable is 95.
            draft.amount > nativeBalance -> WalletError.InsufficientFunds(draft.asset)
            draft.amount + maxFee > nativeBalance -> WalletError.InsufficientFundsWithFee
            else -> null
        }
    }

    return FeeOption(
        tier = tier,
        fee = fee,
        maxFee = maxFee,
        etaSeconds = evmEtaSeconds(tier, network ?: native.network),
        parameters = parameters,
        maxSendable = maxSendable,
        error = error,
        custom = custom,
    )
}

/**
 * EIP-1559 fee option. `fee` is `gasLimit * min(maxFeePerGas, baseFee + priority) + l1Fee`;
 * `maxFee` is `gasLimit * maxFeePerGas + l1FeeReserve`, the ceiling used for balance checks.
 *
 * @param tier Fee tier represented by the option.
 * @param gasLimit Gas limit estimate for execution.
 * @param baseFee Current EIP-1559 base fee.
 * @param priority Priority fee added for the selected tier.
 * @param maxFeePerGas Maximum fee cap per gas.
 * @param draft Normalized send draft carrying the requested amount.
 * @param native Native asset, used in fee-balance error payloads.
 * @param nativeBalance Spendable native balance for the sending address.
 * @param tokenBalance Spendable token balance, if an ERC-20 source is supplied.
 * @param custom Optional custom fee tier label.
 * @param l1Fee L1 data fee folded into the displayed fee.
 * @param l1FeeReserve L1 data-fee reserve folded into the maximum fee.
 * @return Fee option describing the EIP-1559 fee shape.
 */
internal fun evm1559Option(
    tier: FeeTier,
    gasLimit: BigInteger,
    baseFee: BigInteger,
    priority: BigInteger,
    maxFeePerGas: BigInteger,
    draft: SendDraft,
    native: Asset,
    nativeBalance: BigInteger,
    tokenBalance: BigInteger?,
    custom: CustomFee? = null,
    l1Fee: BigInteger = BigInteger.ZERO,
    l1FeeReserve: BigInteger = BigInteger.ZERO,
): FeeOption {
    val parameters = FeeParameters.Evm(gasLimit, baseFee, priority, maxFeePerGas, l1Fee, l1FeeReserve)
    // The charged fee uses the capped effective price, while maxFee uses the full cap. With
    // gasLimit 21_000, baseFee 30, priority 2 and cap 40 (gwei), fee is 21_000 × 32 = 672_000 gwei
    // plus l1Fee, and maxFee is 840_000 gwei plus l1FeeReserve.
    val fee = gasLimit * evmEffectiveGasPrice(baseFee, priority, maxFeePerGas) + l1Fee
    // Balance guards in evmFeeOption compare against this ceiling, not the displayed fee, so a
    // send that fits the current price can still be blocked.
    val maxFee = gasLimit * maxFeePerGas + l1FeeReserve
    return evmFeeOption(tier, parameters, fee, maxFee, draft, native, nativeBalance, tokenBalance, custom)
}

/**
 * Legacy (pre-EIP-1559) fee option. `fee` = `gasLimit * gasPrice`, which is also the maximum fee.
 *
 * @param tier Fee tier represented by the option.
 * @param gasLimit Gas limit estimate for execution.
 * @param gasPrice Legacy per-gas price.
 * @param draft Normalized send draft carrying the requested amount.
 * @param native Native asset, used in fee-balance error payloads.
 * @param nativeBalance Spendable native balance for the sending address.
 * @param tokenBalance Spendable token balance, if an ERC-20 source is supplied.
 * @param custom Optional custom fee tier label.
 * @return Fee option describing the legacy fee shape.
 */
internal fun evmLegacyOption(
    tier: FeeTier,
    gasLimit: BigInteger,
    gasPrice: BigInteger,
    draft: SendDraft,
    native: Asset,
    nativeBalance: BigInteger,
    tokenBalance: BigInteger?,
    custom: CustomFee? = null,
): FeeOption {
    // A legacy price is paid in full, so the same value is passed as both fee and maxFee.
    val fee = gasLimit * gasPrice
    return evmFeeOption(tier, FeeParameters.EvmLegacy(gasLimit, gasPrice), fee, fee, draft, native, nativeBalance, tokenBalance, custom)
}

/**
 * The activation fee is part of the total, so it is included in both maxSendable and the fee
 * guard.
 */
internal fun tronTotal(parameters: FeeParameters.Tron): BigInteger =
    parameters.bandwidthFee + parameters.energyFee + parameters.activationFee

/**
 * Build the single Tron fee option from quoted parameters, deriving the guard and shape from
 * whether the draft transfers the native token or a token. Tron has exactly one tier and a
 * single fixed ETA. A native send folds the fee into the spendable balance; a token send keeps
 * the token's full value to send and guards the fee in the native token.
 *
 * @param parameters Quoted Tron fee parameters carrying bandwidth, energy, and activation fees.
 * @param draft Normalized send draft carrying the requested amount.
 * @param native Native asset, used in fee-balance error payloads.
 * @param nativeBalance Spendable native (TRX) balance for the sending address.
 * @param assetBalance Spendable balance of the transferred asset.
 * @param custom Optional custom fee tier label.
 * @return Single Tron fee option describing the quoted fee.
 */
internal fun tronFeeOption(
    parameters: FeeParameters.Tron,
    draft: SendDraft,
    native: Asset,
    nativeBalance: BigInteger,
    assetBalance: BigInteger,
    custom: CustomFee? = null,
): FeeOption {
    val fee = tronTotal(parameters)
    // A native send subtracts the fee from the balance. A token send offers the full token balance
    // because the fee is paid in TRX.
    val maxSendable = if (!draft.asset.isToken) (nativeBalance - fee).orZeroIfNegative() else assetBalance
    val error = when {
        // For a token send the TRX fee is guarded first. For a native send the amount is checked
        // against assetBalance, then against the balance minus the fee.
        draft.asset.isToken && nativeBalance < fee -> WalletError.InsufficientFeeBalance(native)
        draft.amount != null && draft.amount > assetBalance -> WalletError.InsufficientFunds(draft.asset)
        // This applies only to native sends, where the amount and the fee come out of the same
        // balance.
        !draft.asset.isToken && draft.amount != null && draft.amount + fee > nativeBalance -> WalletError.InsufficientFundsWithFee
        else -> null
    }
    return FeeOption(
        tier = FeeTier.NORMAL,
        fee = fee,
        maxFee = fee,
        etaSeconds = TRON_ETA_SECONDS,
        parameters = parameters,
        maxSendable = maxSendable,
        error = error,
        custom = custom,
    )
}
