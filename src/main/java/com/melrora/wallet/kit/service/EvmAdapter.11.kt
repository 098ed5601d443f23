package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.EvmFeePolicy
import com.melrora.wallet.kit.chains.L1DataFee
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.ethereum.EthereumAddress
import com.melrora.wallet.kit.net.NetworkException
import java.math.BigInteger

internal class EvmAdapter(
    override val network: Network,
    private val context: PrepareContext,
    private val nativeAsset: Asset,
    // Fee tiers and L1 data fee mode of this chain.
    private val policy: EvmFeePolicy,
) : ChainAdapter {

    override suspend fun replacementQuote(
        record: TxRecord, kind: ReplacementKind, account: Account,
    ): ReplacementQuote = try {
        requireChain()
        val state = replacementState(record, kind, account)
        val options = policy.tiers.map { t ->
            feesOption(t.tier, replacementTierFees(state, t.tier), state.baseFee,
                state.draft, state.nativeBalance, state.tokenBalance, null, state.l1)
        }
        // The lowest fees that still replace the original are shown as a separate option under the
        // slow tier.
        val minimum = feesOption(FeeTier.SLOW, replacementMinimumFees(state), state.baseFee,
            state.draft, state.nativeBalance, state.tokenBalance, null, state.l1)
        ReplacementQuote(
            original = record,
            kind = kind,
            asset = state.draft.asset,
            nativeAsset = nativeAsset,
            amount = state.draft.amount ?: BigInteger.ZERO,
            originalFee = state.originalFee,
            originalMaxFee = state.originalMaxFee,
            originalTiming = state.originalParameters,
            options = options,
            minimumAllowed = minimum,
            feeMarket = state.market,
            fetchedAtMillis = context.clock.nowMillis(),
            plan = ReplacementPlan.Evm(state.original, state.gasLimit, account.address),
        )
    } catch (e: NetworkException) {
        // Network failures surface as wallet errors and keep the original exception as the cause.
        throw WalletException(e.toWalletError(), e)
    }

    override suspend fun prepareReplacement(
        request: ReplacementRequest, accounts: WalletAccounts, prices: PriceTable,
    ): PreparedTransaction {
        val account = accounts.get(network)
        return try {
            requireChain()
            val state = replacementState(request.original, request.kind, account)
            val original = state.original

            // A custom fee must pass the replacement checks; its remaining warnings are carried
            // into the summary. Without one, the requested tier's fees are used.
            val (fees, tier, customWarnings) = request.customFee?.let { custom ->
                val issues = replacementCustomIssues(custom, state.original, state.market)
                val warnings = requireCustomFee(issues)
                val f = when (custom) {
                    is CustomFee.Eip1559 -> GasFees.Eip1559(custom.gasLimit, custom.maxFeePerGas, custom.maxPriorityFeePerGas)
                    is CustomFee.Legacy -> GasFees.Legacy(custom.gasLimit, custom.gasPrice)
                    else -> throw WalletException(WalletError.InvalidCustomFee(listOf(CustomFeeIssue.notApplicable)))
                }
                // With no gas price in the state, a legacy custom fee is compared with itself when
                // picking the tier.
                val tr = when (custom) {
                    is CustomFee.Eip1559 -> CustomFees.evmTierFor(custom.maxPriorityFeePerGas, state.basePriority)
                    is CustomFee.Legacy -> CustomFees.evmTierFor(custom.gasPrice, state.gasPrice ?: custom.gasPrice)
                    else -> FeeTier.NORMAL
                }
                Triple(f, tr, warnings)
            } ?: Triple(replacementTierFees(state, request.tier), request.tier, emptyList())

            // The cap adds the L1 reserve and the estimate adds the L1 fee, so both figures cover
            // the execution gas plus the L1 data cost.
            val maxFee = fees.maxFee.add(state.l1.reserve)
            val expectedFee = fees.expectedFee(state.baseFee).add(state.l1.fee)
            val option = feesOption(tier, fees, state.baseFee, state.draft, state.nativeBalance,
                state.tokenBalance, request.customFee, state.l1)
            // An option error, for example from the balance check, stops preparation before any
            // payload is built.
            option.error?.let { throw WalletException(it) }

            // A cancel reuses the nonce to send nothing to the own address.
            val transactionPayload = if (request.kind == ReplacementKind.CANCEL)
                transactionPayload(fees, original.nonce, EthereumAddress.toBytes(account.address), BigInteger.ZERO, ByteArray(0))
            else transactionPayload(fees, original.nonce, original.to, original.value, original.data)

            // A cancel moves no value, so the fee ratio is skipped and no high-fee warning is
            // raised.
            val (high, percent) = if (request.kind == ReplacementKind.CANCEL)
                false to null
            else feeRatio(state.draft.asset, state.draft.amount ?: BigInteger.ZERO, nativeAsset, expectedFee, prices)
            val summary = ReviewSummary(
                asset = state.draft.asset,
                network = network,
                from = account.address,
                to = state.draft.recipient ?: account.address,
                amount = state.draft.amount ?: BigInteger.ZERO,
                fee = expectedFee,
                maxFee = maxFee,
                feeAsset = nativeAsset,
                totalNativeAmount = if (state.draft.asset.isToken) null else (state.draft.amount ?: BigInteger.ZERO).add(expectedFee),
                tier = tier, etaSeconds = evmEtaSeconds(tier, network),
                warnings = if (high) mutableSetOf(SendWarning.HIGH_FEE) else mutableSetOf(),
                feeRatioPercent = percent, customFee = request.customFee,
                replacement = ReplacementSummary(request.kind, original.hash, state.originalFee, state.originalMaxFee, request.original),
                customFeeWarnings = customWarnings,
                l1DataFee = (policy.l1DataFee as? L1DataFee.OpStack)?.let { state.l1.fee },
            )
            // This uses summary.to, which falls back to the own address when the draft has no
            // recipient.
            val sendRequest = SendRequest(state.draft.asset, summary.to, state.draft.amount ?: BigInteger.ZERO,
                tier = tier, customFee = request.customFee)
            context.newPrepared(sendRequest, summary, transactionPayload)
        } catch (e: NetworkException) {
            throw WalletException(e.toWalletError(), e)
        }
    }
}
