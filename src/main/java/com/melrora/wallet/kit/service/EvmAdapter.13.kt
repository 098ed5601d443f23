package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.EvmFeePolicy
import com.melrora.wallet.kit.chains.EvmTransactionType
import com.melrora.wallet.kit.net.EthereumRpcClient
import com.melrora.wallet.kit.net.NetworkException
import java.math.BigInteger

class EvmAdapter(
    private val rpc: EthereumRpcClient,
    private val policy: EvmFeePolicy,
) : ChainAdapter {

    @Volatile
    private var chainVerified = false

    private fun replacementTierFees(state: ReplacementState, tier: FeeTier): GasFees {
        val original = state.original
        return if (original.type == EvmTransactionType.LEGACY) {
            // Legacy transactions keep their gas price in maxFeePerGas. The new price is the
            // larger of the tier bump and the tier value, so a replacement never goes below the
            // bump.
            val gasPrice = EvmReplacementRules.tierBump(original.maxFeePerGas).max(
                evmTierValue(tier, state.gasPrice ?: original.maxFeePerGas, policy),
            )
            GasFees.Legacy(gasLimit = state.gasLimit, gasPrice = gasPrice)
        } else {
            val priority = EvmReplacementRules.tierBump(original.maxPriorityFeePerGas)
                .max(evmTierValue(tier, state.basePriority, policy))
            val maxFee = EvmReplacementRules.tierBump(original.maxFeePerGas)
                .max(maxFeeFor(state.baseFee, priority))
            GasFees.Eip1559(gasLimit = state.gasLimit, maxFeePerGas = maxFee, maxPriorityFeePerGas = priority)
        }
    }

    private fun replacementMinimumFees(state: ReplacementState): GasFees {
        val original = state.original
        return if (original.type == EvmTransactionType.LEGACY) {
            GasFees.Legacy(gasLimit = state.gasLimit, gasPrice = EvmReplacementRules.minimumBump(original.maxFeePerGas))
        } else {
            val priority = EvmReplacementRules.minimumBump(original.maxPriorityFeePerGas)
            GasFees.Eip1559(
                gasLimit = state.gasLimit,
                maxFeePerGas = EvmReplacementRules.minimumBump(original.maxFeePerGas).max(priority),
                maxPriorityFeePerGas = priority,
            )
        }
    }
    
    // Estimates a self-transfer of zero value; falls back to the policy's fixed limit when estimation fails.
    private suspend fun cancelGasLimit(own: String): BigInteger {
        val fixedGas = policy.nativeTransferGasLimit
        val estimated = try {
            rpc.estimateGas(own, own, BigInteger.ZERO, ByteArray(0))
        } catch (e: NetworkException.Rpc) {
            // With no fixed limit in the policy, the RPC error is thrown to the caller.
            fixedGas ?: throw e
            return fixedGas
        }
        // An estimate at or under the fixed limit uses the fixed limit. Only a larger estimate
        // gets the margin.
        return if (fixedGas != null && estimated <= fixedGas) fixedGas else withMargin(estimated)
    }
    
    private suspend fun requireChain() {
        if (chainVerified) return
        val actual = rpc.chainId()
        if (actual != network.chainId) throw WalletException(WalletError.WrongChain)
        // Set only after a match, so a wrong chain is checked again on every call.
        chainVerified = true
    }
    
    private suspend fun suggestedPriority(): BigInteger {
        val fixed = policy.fixedPriorityFeePerGas
        if (fixed != null) return fixed
        val suggested = try {
            rpc.maxPriorityFeePerGas()
        } catch (_: NetworkException.Rpc) {
            // A failed suggestion counts as zero and then rises to the policy floors.
            BigInteger.ZERO
        }
        return suggested
            .max(policy.tierMinPriorityFeePerGas)
            .max(policy.minPriorityFeePerGas)
    }
}
