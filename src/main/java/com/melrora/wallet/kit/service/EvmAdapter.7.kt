package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.EvmFeePolicy
import com.melrora.wallet.kit.chains.EvmTransactionType
import com.melrora.wallet.kit.chains.L1DataFee
import com.melrora.wallet.kit.net.EthereumRpcClient
import com.melrora.wallet.kit.net.NetworkException
import java.math.BigInteger

// Fee quote for an EVM send: it resolves the recipient, reads balances, builds the gas plan and the
// L1 data-fee estimate, and assembles the fee options.
public class EvmAdapter internal constructor(
    private val context: PrepareContext,
    private val rpc: EthereumRpcClient,
    private val native: Asset,
    private val policy: EvmFeePolicy,
) : ChainAdapter {

    /**
     * Only NetworkException is mapped to a WalletException carrying its converted error; any other
     * exception propagates unchanged.
     */
    override suspend fun feeQuote(draft: SendDraft, account: Account): FeeQuote = try {
        requireChain()
        // A recipient that fails validation becomes null, the same as an empty recipient, so the
        // quote still goes ahead without a destination address.
        val recipient = draft.recipient?.let { recipientText ->
            (AddressValidator.validate(network, recipientText) as? AddressValidation.Valid)?.address
        }
        // One gas plan per quote: every tier shares the limit, so a row's fee is its price times this limit.
        val asset = draft.asset
        // Read only for token assets. For a native asset it stays null, so the amount is exactly
        // the draft's and may be null.
        val tokenBalance = if (asset.isToken) balanceOf(asset, account.address) else null
        // The native balance is always read, even for a token send, because gas is paid in the
        // native asset.
        val balance = rpc.getBalance(account.address)
        // With no amount set, the estimate falls back to the token balance.
        val amount = draft.amount ?: tokenBalance
        val plan = gasPlan(asset, account.address, recipient, amount, forQuote = true)
        // On an OP-stack rollup the fee has an L1 data part; estimate it once for the whole call. None off OP.
        val l1 = if (policy.l1DataFee !is L1DataFee.OpStack) {
            L1Estimate.NONE
        } else {
            // The "pending" tag counts transactions not yet mined, so the preview uses the nonce
            // this send would take.
            val nonce = rpc.getTransactionCount(account.address, "pending")
            // A native send-max previews the whole balance; the estimate uses the top tier's fees.
            val previewValue = if (draft.sendMax && !asset.isToken) balance else amount
            val (to, value, data) = callShape(asset, account.address, recipient, previewValue)
            // All tiers reuse this one fee and reserve. They are not recomputed at each tier's own
            // price.
            l1Estimate(tierFees(policy.tiers.last().tier, plan), nonce, to, value, data)
        }
        // One option per policy tier, in policy order, before equal fees are merged.
        val options = policy.tiers
            .map { tierOption(it.tier, plan, draft, balance, tokenBalance, l1) }
            // Tiers that come out at the same fee collapse into one option.
            .collapseEqualTiers()
        FeeQuote(
            asset = draft.asset,
            nativeAsset = native,
            options = options,
            validUntilMillis = context.clock.nowMillis(),
            feeMarket = market(plan, balance, tokenBalance, l1),
        )
    } catch (e: NetworkException) { throw WalletException(e.toWalletError(), e) }

    /** The materialized fee for one tier, including the [l1] estimate the adapter computed for the whole send. */
    private fun tierOption(
        tier: FeeTier,
        plan: GasPlan,
        draft: SendDraft,
        balance: BigInteger,
        tokenBalance: BigInteger?,
        l1: L1Estimate,
    ): FeeOption = feesOption(tier, tierFees(tier, plan), plan.baseFee, draft, balance, tokenBalance, customFee = null, l1 = l1)

    /** Fee option for a concrete price [fees] (a tier's estimate, or a user customization), against [balance]. */
    private fun feesOption(
        tier: FeeTier,
        fees: GasFees,
        baseFee: BigInteger,
        draft: SendDraft,
        balance: BigInteger,
        tokenBalance: BigInteger?,
        customFee: CustomFee?,
        l1: L1Estimate = L1Estimate.NONE,
    ): FeeOption = when (fees) {
        // Legacy: a single gas price.
        is GasFees.Legacy -> evmLegacyOption(tier, fees.gasLimit, fees.gasPrice, draft, native, balance, tokenBalance, customFee)
        // EIP-1559: base fee, priority tip and max fee, plus the L1 data fee and reserve.
        is GasFees.Eip1559 -> evm1559Option(
            tier,
            fees.gasLimit,
            baseFee,
            fees.priority,
            fees.maxFeePerGas,
            draft,
            native,
            balance,
            tokenBalance,
            customFee,
            l1.fee,
            l1.reserve,
        )
    }

    /** The plan's gas data, together with the balances and the L1 estimate. */
    private fun market(plan: GasPlan, balance: BigInteger, tokenBalance: BigInteger?, l1: L1Estimate): FeeMarket.Evm = FeeMarket.Evm(
        transactionType = if (plan.legacyGasPrice != null) EvmTransactionType.LEGACY else EvmTransactionType.EIP1559,
        baseFee = plan.baseFee,
        basePriority = plan.basePriority,
        customMinPriority = policy.customMinPriorityFeePerGas,
        legacyGasPrice = plan.legacyGasPrice,
        legacyMinGasPrice = policy.minGasPrice,
        gasLimit = plan.gasLimit,
        minimumGasLimit = plan.minimumGasLimit,
        balance = balance,
        tokenBalance = tokenBalance,
        l1DataFee = l1.fee,
        l1FeeReserve = l1.reserve,
    )

    /** One tier's fees from one gas plan: the single gas price for a legacy chain, the tip-plus-ceiling for EIP-1559. */
    private fun tierFees(tier: FeeTier, plan: GasPlan): GasFees {
        // A plan with a legacy gas price is always priced as legacy. Base fee and tip are ignored,
        // matching the transaction type reported by market.
        plan.legacyGasPrice?.let { return GasFees.Legacy(plan.gasLimit, evmTierValue(tier, it, policy)) }
        // Only the tip scales with the tier. The ceiling comes from the shared base fee through
        // maxFeeFor.
        val priority = evmTierValue(tier, plan.basePriority, policy)
        return GasFees.Eip1559(plan.gasLimit, maxFeeFor(plan.baseFee, priority), priority)
    }

}
