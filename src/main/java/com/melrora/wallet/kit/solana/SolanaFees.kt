package com.melrora.wallet.kit.solana

import java.math.BigInteger
import kotlin.math.max

/**
 * RPC-free Solana transaction math. Base fee is 5,000 lamports per signature;
 * priority fee is `computeUnitLimit × microLamports/CU ÷ 1,000,000`, rounded
 * up at lamport granularity.
 */
internal object SolanaFees {
    const val SIMULATION_COMPUTE_UNIT_LIMIT: Long = 1_400_000

    val LAMPORTS_PER_SIGNATURE = BigInteger.valueOf(5_000)
    val MICRO_LAMPORTS_PER_LAMPORT = BigInteger.valueOf(1_000_000)

    /**
     * Zero signatures give a zero base fee.
     */
    fun baseFee(signatures: Int): BigInteger =
        LAMPORTS_PER_SIGNATURE * BigInteger.valueOf(signatures.toLong())

    /** Ceiling conversion: any non-zero price costs at least one lamport. */
    fun priorityFee(computeUnitLimit: Long, microLamportsPerComputeUnit: Long): BigInteger {
        val numerator = BigInteger.valueOf(computeUnitLimit) *
            BigInteger.valueOf(microLamportsPerComputeUnit)
        // Ceiling division by 1,000,000. For example, 200,000 CU at 3 µL/CU is 600,000 µL, and
        // (600,000 + 999,999) / 1,000,000 gives 1 lamport.
        return (numerator + MICRO_LAMPORTS_PER_LAMPORT - BigInteger.ONE) /
            MICRO_LAMPORTS_PER_LAMPORT
    }

    fun total(
        signatures: Int,
        computeUnitLimit: Long,
        microLamportsPerComputeUnit: Long,
    ): BigInteger = baseFee(signatures) + priorityFee(computeUnitLimit, microLamportsPerComputeUnit)

    /** Integer-percent headroom over a simulated units cost, rounded up. */
    fun computeUnitLimit(unitsConsumed: Long, marginPercent: Int): Long =
        (unitsConsumed * marginPercent + 99) / 100

    /** Exact rank (ceiling) nearest-rank percentile. */
    fun percentile(fees: List<Long>, percentile: Int): Long? {
        if (fees.isEmpty()) return null
        val sorted = fees.sorted()
        // Nearest rank is ceil(n × p / 100). With 10 fees, p50 gives rank 5 and index 4. Rank 0
        // (p0) is clamped to index 0, and p above 100 to the last element.
        val rank = (sorted.size * percentile + 99) / 100
        val index = max(0, rank - 1).coerceAtMost(sorted.size - 1)
        return sorted[index]
    }

    /** Legacy rent-exemption minimum for an account of [size] bytes. */
    fun legacyRentExemptMinimum(size: Int): BigInteger =
        BigInteger.valueOf((size + 128L) * 3_480 * 2)
}
