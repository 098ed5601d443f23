package com.melrora.wallet.kit.bitcoin

import java.math.BigInteger

/**
 * The **send policy** of a Bitcoin-family UTXO chain: the wallet's output type, per-output-type
 * dust limits, the dust floor for change and the transaction version. SegWit chains price fees per
 * virtual byte; the others per 1000 bytes.
 */
class UtxoPolicy(
    /** The wallet's own output type. */
    val walletOutputType: BitcoinOutputType,
    /** Per-output-type dust floor. */
    private val dustLimits: Map<BitcoinOutputType, BigInteger>,
    /** Dust floor for change outputs. */
    val changeDustLimit: BigInteger,
    /** Transaction version; 2 enables BIP-68 relative-locktime spends. */
    val transactionVersion: Int,
) {
    /** Native SegWit (P2WPKH). */
    val segwit: Boolean get() = walletOutputType == BitcoinOutputType.P2WPKH

    /** Fee rate is sat per **virtual byte** for SegWit, sat per **1000 bytes** otherwise. */
    val feeRatePerKilobyte: Boolean get() = !segwit

    /** Version + varint counts (+ segwit marker/flag) + nLockTime. */
    val txOverhead: Int get() = if (segwit) BitcoinSize.TX_OVERHEAD_VBYTES else LEGACY_TX_OVERHEAD_BYTES

    /**
     * 68 vbytes is a P2WPKH input; 148 bytes is a P2PKH input with a compressed key.
     */
    val inputSize: Int get() = if (segwit) BitcoinSize.P2WPKH_INPUT_VBYTES else P2PKH_INPUT_BYTES

    /**
     * 22 = OP_0 <20> <hash>; 25 = the P2PKH script built by p2pkhScript. For example, one SegWit
     * input with two change-sized outputs is 11 + 68 plus the two output sizes.
     */
    val changeScriptLength: Int get() = if (segwit) BitcoinSize.P2WPKH_SCRIPT_LENGTH else P2PKH_SCRIPT_LENGTH

    /** Dust floor for [type], or null if none is configured. */
    fun dustLimit(type: BitcoinOutputType): BigInteger? = dustLimits[type]

    /**
     * Estimated virtual size for [inputCount] inputs and outputs with the given script lengths.
     */
    fun estimateSize(inputCount: Int, outputScriptLengths: List<Int>): Int =
        txOverhead + inputSize * inputCount +
            outputScriptLengths.sumOf { BitcoinSize.outputVbytes(it) }

    /**
     * Fee for [size] bytes at [rate]: exact for per-byte chains; **ceiling**-divided for
     * per-kilobyte.
     */
    fun fee(size: Int, rate: Long): BigInteger {
        // BigInteger keeps a large size × rate product from overflowing a Long.
        val raw = BigInteger.valueOf(size.toLong()).multiply(BigInteger.valueOf(rate))
        // A per-vbyte rate is already in satoshis, so no division is needed.
        if (!feeRatePerKilobyte) return raw
        // Rounding up never underpays. For example, 250 bytes at 10 per kB gives 2500, which is 2
        // remainder 500, so the fee is 3. One byte at 1 per kB becomes 1, not 0.
        val (quotient, remainder) = raw.divideAndRemainder(THOUSAND)
        return if (remainder.signum() > 0) quotient.add(BigInteger.ONE) else quotient
    }

    companion object {
        private val THOUSAND: BigInteger = BigInteger.valueOf(1000)

        /** Bitcoin mainnet. */
        val BITCOIN = UtxoPolicy(
            walletOutputType = BitcoinOutputType.P2WPKH,
            dustLimits = BitcoinOutputType.entries.associateWith { BigInteger.valueOf(it.dustLimit) },
            changeDustLimit = BigInteger.valueOf(BitcoinSize.CHANGE_DUST_LIMIT),
            transactionVersion = 2,
        )

        /**
         * 3 opcode/push bytes + a 20-byte hash + 2 opcodes.
         */
        const val P2PKH_SCRIPT_LENGTH = 25
        const val P2PKH_INPUT_BYTES = 148
        const val LEGACY_TX_OVERHEAD_BYTES = 10 // version + counts + nLockTime

        /** A policy from dust limits keyed by output-type id. */
        fun of(segwit: Boolean, dustLimits: Map<String, BigInteger>, changeMin: BigInteger): UtxoPolicy =
            UtxoPolicy(
                walletOutputType = if (segwit) BitcoinOutputType.P2WPKH else BitcoinOutputType.P2PKH,
                dustLimits = dustLimits.mapKeys { BitcoinOutputType.fromId(it.key) },
                changeDustLimit = changeMin,
                transactionVersion = if (segwit) 2 else 1,
            )
    }
}
