/*
 * Defines a closed family of immutable fee records, one data class per chain, each holding only
 * that chain's inputs as plain values with no computation of its own.
 */
package com.melrora.wallet.kit.service

import java.math.BigInteger

/**
 * Being sealed, it can only be implemented within this package and module, so a when over a
 * FeeParameters value can be exhaustive without an else branch.
 */
sealed interface FeeParameters {

    /**
     * All fields are val, so changing a rate means building a new instance with copy rather than
     * mutating this one.
     */
    data class Bitcoin(
        val satPerVbyte: Long,
        val vsize: Int,
    ) : FeeParameters

    data class Dogecoin(
        val koinuPerKilobyte: Long,
        val size: Int,
    ) : FeeParameters

    /**
     * Unlike EvmLegacy's single gasPrice, this keeps base, priority and maximum rates apart, and
     * callers may omit both L1 fields.
     */
    data class Evm(
        val gasLimit: BigInteger,
        val baseFeePerGas: BigInteger,
        val maxPriorityFeePerGas: BigInteger,
        val maxFeePerGas: BigInteger,
        /** L1 data fee, zero by default. */
        val l1Fee: BigInteger = BigInteger.ZERO,
        /** Reserve for the L1 data fee, zero by default. */
        val l1FeeReserve: BigInteger = BigInteger.ZERO,
    ) : FeeParameters

    data class EvmLegacy(
        val gasLimit: BigInteger,
        val gasPrice: BigInteger,
    ) : FeeParameters

    /**
     * feeLimit is the only nullable field in the whole family, so readers of it must handle its
     * absence.
     */
    data class Tron(
        val bandwidthBytes: Long,
        val bandwidthFee: BigInteger,
        val energy: Long,
        val energyFee: BigInteger,
        val activationFee: BigInteger,
        val recipientActivated: Boolean,
        val feeLimit: BigInteger?,
    ) : FeeParameters

    data class Solana(
        val computeUnitLimit: Long,
        val microLamportsPerComputeUnit: Long,
        val baseFee: BigInteger,
        val priorityFee: BigInteger,
        val recipientAccountCost: BigInteger,
        val rentExemptMinimum: BigInteger,
    ) : FeeParameters

    data class Ton(
        val expectedFee: BigInteger,
        val attached: BigInteger,
        val deploysWallet: Boolean,
        val estimated: Boolean,
    ) : FeeParameters

    data class Xrp(
        val reserve: BigInteger,
        val baseReserve: BigInteger,
    ) : FeeParameters
}
