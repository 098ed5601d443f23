package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.EvmFeePolicy
import com.melrora.wallet.kit.chains.EvmTransactionType
import java.math.BigInteger

class EvmAdapter(
    private val policy: EvmFeePolicy,
) : ChainAdapter {
    // Max fee per gas: base fee scaled by the policy multiplier, plus the priority fee.
    private fun maxFeeFor(baseFee: BigInteger, priority: BigInteger): BigInteger =
        baseFee * policy.maxFeeBaseFeeMultiplier.toBigInteger() + priority

    // Validates a user-supplied fee against the market's transaction type and returns
    // the gas fees, the matching tier and the warnings that remain after validation.
    private fun customFees(custom: CustomFee, market: FeeMarket.Evm): Triple<GasFees, FeeTier, List<CustomFeeIssue>> = when {
        // A custom fee is accepted only when its variant matches the market's transaction type.
        // Any other pairing reaches the else branch and throws InvalidCustomFee with
        // notApplicable.
        custom is CustomFee.Eip1559 && market.transactionType == EvmTransactionType.EIP1559 -> {
            val issues = CustomFees.evm1559Issues(custom, market)
            val warnings = requireCustomFee(issues)
            Triple(
                GasFees.Eip1559(custom.gasLimit, custom.maxFeePerGas, custom.maxPriorityFeePerGas),
                CustomFees.evmTierFor(custom.maxPriorityFeePerGas, market.suggestedPriorityFeePerGas),
                warnings,
            )
        }
        custom is CustomFee.Legacy && market.transactionType == EvmTransactionType.LEGACY -> {
            val issues = CustomFees.evmLegacyIssues(custom, market)
            val warnings = requireCustomFee(issues)
            // When the market has no gas price, the tier is computed by comparing the custom price
            // against itself.
            Triple(
                GasFees.Legacy(custom.gasLimit, custom.gasPrice),
                CustomFees.evmTierFor(custom.gasPrice, market.gasPrice ?: custom.gasPrice),
                warnings,
            )
        }
        else -> throw WalletException(WalletError.InvalidCustomFee(listOf(CustomFeeIssue.notApplicable)))
    }

}
