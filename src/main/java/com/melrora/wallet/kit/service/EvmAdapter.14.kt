package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.EvmFeePolicy
import com.melrora.wallet.kit.chains.EvmTransactionType
import com.melrora.wallet.kit.ethereum.Erc20
import com.melrora.wallet.kit.net.EthereumRpcClient
import com.melrora.wallet.kit.net.NetworkException
import java.math.BigInteger

class EvmAdapter(
    private val rpc: EthereumRpcClient,
    private val policy: EvmFeePolicy,
) : ChainAdapter {

    /**
     * Gas limit, minimum gas and fee inputs for a transfer. Legacy chains use the node gas price (floored by the
     * policy minimum) and leave the EIP-1559 fields at zero. With [forQuote], estimate failures fall back to
     * rougher figures instead of propagating.
     */
    @Throws(NetworkException.InvalidResponse::class, NetworkException.Rpc::class)
    private suspend fun gasPlan(
        asset: Asset,
        from: String,
        recipient: String?,
        amount: BigInteger?,
        forQuote: Boolean,
    ): GasPlan {
        val legacyGasPrice = if (policy.transactionType == EvmTransactionType.LEGACY) {
            rpc.gasPrice().max(policy.minGasPrice)
        } else {
            null
        }
        val baseFee = if (legacyGasPrice != null) BigInteger.ZERO else rpc.latestBaseFee()
        val basePriority = if (legacyGasPrice != null) BigInteger.ZERO else suggestedPriority()

        val fixed = policy.nativeTransferGasLimit
        val (gasLimit, minimum) = if (asset.isToken()) {
            // Without a recipient or amount, the sender and zero stand in, so a quote can still be
            // estimated.
            val data = Erc20.transferData(recipient ?: from, amount ?: BigInteger.ZERO)
            try {
                val estimate = rpc.estimateGas(from, asset.contract!!, BigInteger.ZERO, data)
                withMargin(estimate) to estimate
            } catch (e: NetworkException.Rpc) {
                if (!forQuote) throw e
                // For a quote, a failed token estimate is not thrown. The limit becomes
                // FALLBACK_TOKEN_GAS, and the minimum becomes the native transfer limit.
                FALLBACK_TOKEN_GAS to (fixed ?: EVM_NATIVE_TRANSFER_GAS)
            }
        } else if (fixed != null && (recipient == null || rpc.getCode(recipient).isEmpty())) {
            // Plain transfer to an externally owned account: the fixed limit is exact.
            fixed to fixed
        } else {
            val estimate = try {
                rpc.estimateGas(from, recipient ?: from, amount ?: BigInteger.ZERO, ByteArray(0))
            } catch (e: NetworkException.Rpc) {
                if (!forQuote) throw e
                // A quote may exceed the balance; estimate again without value.
                rpc.estimateGas(from, recipient ?: from, BigInteger.ZERO, ByteArray(0))
            }
            // The limit carries the margin, but the minimum stays the raw estimate.
            withMargin(estimate) to estimate
        }
        return GasPlan(gasLimit, minimum, baseFee, basePriority, legacyGasPrice)
    }

    /**
     * Rounds up. With multiplier 120, an estimate of 21001 gives 25201.2, which becomes 25202.
     */
    private fun withMargin(gas: BigInteger): BigInteger =
        ceilDiv(gas.multiply(BigInteger.valueOf(policy.estimateMultiplierPercent)), BigInteger.valueOf(100L))

    private fun direction(own: String, from: String?, to: String?): TxDirection {
        val out = sameAddress(from, own)
        val incoming = sameAddress(to, own)
        // An address matching neither side counts as IN, as does a null from.
        return if (out && incoming) TxDirection.SELF else if (out) TxDirection.OUT else TxDirection.IN
    }

    /**
     * Hex case can differ between sources, so the match ignores case. A null first address never
     * matches.
     */
    private fun sameAddress(a: String?, b: String?): Boolean =
        a != null && a.equals(b, ignoreCase = true)
}
