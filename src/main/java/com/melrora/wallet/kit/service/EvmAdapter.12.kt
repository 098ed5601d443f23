package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.EvmFeePolicy
import com.melrora.wallet.kit.chains.EvmTransactionType
import com.melrora.wallet.kit.chains.L1DataFee
import com.melrora.wallet.kit.encoding.Abi
import com.melrora.wallet.kit.ethereum.EthereumAddress
import com.melrora.wallet.kit.net.EthereumRpcClient
import com.melrora.wallet.kit.net.NetworkException
import java.math.BigInteger

class EvmAdapter(
    private val rpc: EthereumRpcClient,
    private val nativeAsset: Asset,
    private val policy: EvmFeePolicy,
) : ChainAdapter {

    // ===== RBF / cancel ======================================================

    // Builds the replacement state for a pending outgoing transaction: checks the chain's view of the
    // transaction, rebuilds the original fee and amount, and sizes the fees that a replacement needs.
    private suspend fun replacementState(record: TxRecord, kind: ReplacementKind, account: Account): ReplacementState {
        if (record.direction == TxDirection.IN) throw replacementUnavailable(ReplacementUnavailableReason.NOT_OUTGOING)
        if (record.status != TxStatus.PENDING) throw replacementUnavailable(ReplacementUnavailableReason.ALREADY_CONFIRMED)
        val own = account.address
        val info = rpc.getTransactionByHash(record.hash)
            ?: throw replacementUnavailable(ReplacementUnavailableReason.NOT_FOUND)
        if (!info.isPending) throw replacementUnavailable(ReplacementUnavailableReason.ALREADY_CONFIRMED)
        // Addresses may differ only in checksum casing.
        if (!info.from.equals(own, ignoreCase = true)) throw replacementUnavailable(ReplacementUnavailableReason.NOT_OURS)
        // A missing chain id is accepted; only a conflicting one is refused.
        if (info.chainId != null && info.chainId != network.chainId) throw replacementUnavailable(ReplacementUnavailableReason.UNSUPPORTED_TRANSACTION)
        // A latest nonce past the original's means the original has already been mined.
        if (rpc.getTransactionCount(own, "latest") > info.nonce)
            throw replacementUnavailable(ReplacementUnavailableReason.ALREADY_CONFIRMED)
        // Contract creations and malformed recipients can't be replaced.
        val to = info.to?.takeIf { it.length == 42 }
            ?: throw replacementUnavailable(ReplacementUnavailableReason.UNSUPPORTED_TRANSACTION)
        // Only legacy (0x0) and EIP-1559 (0x2) pending transactions can be replaced.
        val original = when (info.type) {
            0x02 -> EvmOriginal(
                info.hash, info.nonce, EthereumAddress.toBytes(to.lowercase()), info.value, info.input, info.gas,
                EvmTransactionType.EIP1559,
                info.maxFeePerGas ?: throw NetworkException.InvalidResponse("maxFeePerGas"),
                info.maxPriorityFeePerGas ?: throw NetworkException.InvalidResponse("maxPriorityFeePerGas"),
            )
            0x00 -> {
                val gp = info.gasPrice ?: throw NetworkException.InvalidResponse("gasPrice")
                // A legacy transaction has one gas price, stored as both max fee and priority fee
                // so the later fee math can treat both types alike.
                EvmOriginal(
                    info.hash, info.nonce, EthereumAddress.toBytes(to.lowercase()), info.value, info.input, info.gas,
                    EvmTransactionType.LEGACY, gp, gp,
                )
            }
            else -> throw replacementUnavailable(ReplacementUnavailableReason.UNSUPPORTED_TRANSACTION)
        }
        val legacy = original.type == EvmTransactionType.LEGACY
        // The network gas price is never allowed below the policy minimum.
        val gasPrice = if (legacy) rpc.gasPrice().max(policy.minGasPrice) else null
        val baseFee = if (legacy) BigInteger.ZERO else rpc.latestBaseFee()
        val basePriority = if (legacy) BigInteger.ZERO else suggestedPriority()
        val nativeBalance = rpc.getBalance(own)
        // A cancel carries no call data, so it gets its own gas limit, while a speed-up keeps the
        // original limit so the same call still fits.
        val gasLimit = if (kind != ReplacementKind.CANCEL) original.gasLimit else cancelGasLimit(own)
        // The original is shown as a token transfer only when the record's token is on this
        // network and the transaction was sent to that token's contract with decodable transfer
        // data; otherwise it is shown as a native send.
        val token = record.asset.takeIf { it.isToken && it.network.id == network.id }
        val decoded = token
            ?.let { if (EthereumAddress.toBytes(it.contract!!.lowercase()).contentEquals(original.to)) Abi.decodeTransferCall(original.data) else null }
        val draft = when {
            // A cancel is a zero-value send to our own address at the original nonce.
            kind == ReplacementKind.CANCEL -> SendDraft(nativeAsset, own, BigInteger.ZERO)
            token != null && decoded != null -> SendDraft(token, EthereumAddress.checksum(decoded.first), decoded.second)
            else -> SendDraft(nativeAsset, EthereumAddress.checksum(original.to), original.value)
        }
        val tokenBalance = if (draft.asset.isToken) balanceOf(draft.asset, own) else null
        val originalMaxFee = original.gasLimit.multiply(original.maxFeePerGas)
        // A legacy fee is fixed by its gas price, so the paid fee equals the max fee; an EIP-1559
        // fee is priced at the current base fee.
        val originalFee = if (legacy) originalMaxFee
            else original.gasLimit.multiply(evmEffectiveGasPrice(baseFee, original.maxPriorityFeePerGas, original.maxFeePerGas))
        val fees = if (legacy) FeeParameters.EvmLegacy(original.gasLimit, original.maxFeePerGas)
            else FeeParameters.Evm(original.gasLimit, baseFee, original.maxPriorityFeePerGas, original.maxFeePerGas)
        // On OP-stack chains the L1 data fee is estimated for an EIP-1559 replacement at the bumped fee floor.
        val l1 = if (legacy || policy.l1DataFee !is L1DataFee.OpStack) L1Estimate.NONE else {
            val c = kind == ReplacementKind.CANCEL
            // The max fee floor is the larger of the bumped original max fee and a fresh max fee
            // at the current base fee.
            val floorFees = GasFees.Eip1559(
                gasLimit,
                EvmReplacementRules.tierBump(original.maxFeePerGas).max(maxFeeFor(baseFee, basePriority)),
                EvmReplacementRules.tierBump(original.maxPriorityFeePerGas),
            )
            // A cancel is estimated as an empty zero-value self-send, matching the cancel draft.
            l1Estimate(floorFees, original.nonce, if (c) EthereumAddress.toBytes(own) else original.to, if (c) BigInteger.ZERO else original.value, if (c) ByteArray(0) else original.data)
        }
        val market = FeeMarket.Evm(original.type, baseFee, basePriority, policy.customMinPriorityFeePerGas,
            gasPrice, policy.minGasPrice, gasLimit, gasLimit, nativeBalance, tokenBalance, l1.fee, l1.reserve)
        return ReplacementState(original, gasLimit, baseFee, basePriority, gasPrice, nativeBalance,
            tokenBalance, draft, originalFee, originalMaxFee, fees, market, l1)
    }

}
