package com.melrora.wallet.kit.service

import java.math.BigInteger
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Only code in this module can construct an adapter. The nonce Mutex is supplied by the caller, so
 * adapters given the same Mutex serialize on it.
 */
class EvmAdapter internal constructor(
    private val wallet: WalletConfig,
    private val token: TokenConfig,
    private val status: MutableStateFlow<WalletStatus>,
    private val transactions: MutableStateFlow<List<TransactionRecord>>,
    private val authorization: ApiAuthorization?,
    private val pendingWebSocketUrl: String?,
    private val store: RecordStore,
    private val feeEstimates: MutableMap<String, Pair<FeePreset, FeeEstimate>>,
    private val nextNonceLock: Mutex,
) : ChainAdapter {

    /** Parses an ISO-8601 instant into epoch milliseconds, or null if it cannot be parsed. */
    private fun parseTime(raw: String): Long? =
        runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()

    companion object {
        /** Fallback gas limit for a token transfer. */
        val FALLBACK_TOKEN_GAS: BigInteger = BigInteger("70000")

        // These two alias shared constants, so this adapter reads the same values as other code
        // that uses them.
        val MIN_PRIORITY_FEE: BigInteger = EVM_MIN_TIER_PRIORITY_FEE

        val NATIVE_TRANSFER_GAS: BigInteger = EVM_NATIVE_TRANSFER_GAS
    }

    private class GasPlan(
        val gasLimit: BigInteger,
        val minimumGasLimit: BigInteger,
        val baseFee: BigInteger,
        val basePriority: BigInteger,
        val legacyGasPrice: BigInteger?,
    )

    private class L1Estimate(val fee: BigInteger, val reserve: BigInteger) {
        companion object {
            /**
             * One shared instance with zero fee and zero reserve. BigInteger is immutable, so
             * reusing it across calls cannot carry changes between them.
             */
            val NONE = L1Estimate(BigInteger.ZERO, BigInteger.ZERO)
        }
    }

    private class ReplacementState(
        val original: EvmOriginal,
        val gasLimit: BigInteger,
        val baseFee: BigInteger,
        val basePriority: BigInteger,
        val gasPrice: BigInteger?,
        val nativeBalance: BigInteger,
        val tokenBalance: BigInteger?,
        val draft: SendDraft,
        val originalFee: BigInteger,
        val originalMaxFee: BigInteger,
        val originalParameters: FeeParameters,
        val market: FeeMarket.Evm,
        val l1: L1Estimate,
    )
}
