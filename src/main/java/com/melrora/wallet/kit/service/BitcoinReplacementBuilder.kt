package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.bitcoin.BitcoinSize
import com.melrora.wallet.kit.bitcoin.BitcoinTransaction
import com.melrora.wallet.kit.bitcoin.CoinSelector
import com.melrora.wallet.kit.bitcoin.TxInput
import com.melrora.wallet.kit.bitcoin.TxOutput
import com.melrora.wallet.kit.bitcoin.Utxo
import java.math.BigInteger

/**
 * Builds a Replace-By-Fee replacement (BIP-125) for a pending Bitcoin transaction.
 *
 * The builder is pure: it only computes the replacement, so the amount, change and
 * added inputs can be previewed before anything is signed or broadcast.
 */
object BitcoinReplacementBuilder {

    sealed interface Result {
        class Success(
            val tx: BitcoinTransaction,
            val fee: BigInteger,
            val vsize: Int,
            /** Value paid out by the replacement, excluding change. */
            val amount: BigInteger,
            val change: BigInteger,
            val addedInputs: Int,
        ) : Result {
            /**
             * This rounds up so the reported rate never understates the fee. For example, 1001 sat
             * over 200 vB gives 6, not 5.
             */
            val satPerVbyte: Long get() = ceilDiv(fee, BigInteger.valueOf(vsize.toLong())).toLong()
        }

        /** The fee at the requested rate is below the minimum a replacement must pay. */
        class BelowMinimum(val minimumFee: BigInteger, val vsize: Int) : Result

        class Failure(val error: WalletError) : Result
    }

    /** Smallest increase over the replaced fee rate that relays, in sat/vB. */
    const val INCREMENTAL_RELAY_FEE_SAT_PER_VB = 1L

    /**
     * The floor on the fee the replacement must pay: the larger of
     * `originalFee + vsize * incrementalRelayFee` (BIP-125 rule 4) and a fee whose rate
     * is above the original transaction's rate.
     */
    fun minimumFee(original: BitcoinOriginal, vsize: Int): BigInteger {
        val rule3 = original.fee
        val rule4 = rule3 + BigInteger.valueOf(vsize.toLong()) * BigInteger.valueOf(INCREMENTAL_RELAY_FEE_SAT_PER_VB)
        // The original fee rate scaled to the new size, plus one satoshi.
        val rule6 = original.fee * vsize.toBigInteger() / original.vsize.toBigInteger() + BigInteger.ONE
        // The floor is the larger of the two rules. With an original fee of 1000 sat at 200 vB and
        // a new size of 250 vB, rule 4 gives 1000 + 250 = 1250 and rule 6 gives 1000 * 250 / 200 +
        // 1 = 1251, so 1251 is returned.
        return rule4.max(rule6)
    }

    /** Every output goes back to the sending address, so the payment is a no-op. */
    fun isSelfTransfer(original: BitcoinOriginal, ownScript: ByteArray): Boolean =
        original.outputs.all { it.scriptPubKey.contentEquals(ownScript) }

    fun build(
        original: BitcoinOriginal,
        ownScript: ByteArray,
        extras: List<Utxo>,
        rate: Long,
        kind: ReplacementKind,
        enforceMinimum: Boolean,
    ): Result {
        require(rate >= 1) { "fee rate must be at least 1 sat/vB" }
        // When every output returns to ownScript, nothing leaves the wallet, so the payment is
        // handled as a cancellation.
        val cancel = kind == ReplacementKind.CANCEL || isSelfTransfer(original, ownScript)

        // Everything that is not change, relative to the transaction that is being replaced.
        val recipients = if (cancel) emptyList() else original.outputs.filter { !it.scriptPubKey.contentEquals(ownScript) }
        // Recipients keep their exact amounts, and the fee is taken only from the surplus of the
        // inputs.
        val pinned = recipients.fold(BigInteger.ZERO) { total, output -> total + output.value }
        val outputScripts = recipients.map { it.scriptPubKey.size }

        // Extra coins that are not already spent by the original transaction, in selection order.
        val pool = extras
            .filter { extra ->
                original.inputs.none { it.txid.equals(extra.txid, ignoreCase = true) && it.vout == extra.vout }
            }
            .sortedWith(CoinSelector.ORDER)

        // Every original input is kept, so the replacement conflicts with the original and both
        // can never confirm.
        val selection = original.inputs.toMutableList()
        // Change or cancel outputs below this value are never created.
        val dust = BigInteger.valueOf(294L)
        var added = 0

        while (true) {
            val inputTotal = selection.fold(BigInteger.ZERO) { total, utxo -> total + utxo.value }

            if (cancel) {
                val vsize = BitcoinSize.estimateVsize(selection.size, listOf(0x16))
                val fee = feeFor(rate, enforceMinimum, original, vsize)
                val minimum = minimumFee(original, vsize)
                if (!enforceMinimum && fee < minimum) {
                    return Result.BelowMinimum(minimum, vsize)
                }
                val value = inputTotal - fee
                if (value >= dust) {
                    val outputs = listOf(TxOutput(value, ownScript))
                    return Result.Success(transaction(selection, outputs, ownScript), fee, vsize, value, BigInteger.ZERO, added)
                }
            } else {
                // This size includes one change output. If the change would be dust, the next
                // attempt is sized without it.
                val vsize = BitcoinSize.estimateVsize(selection.size, outputScripts + 0x16)
                val fee = feeFor(rate, enforceMinimum, original, vsize)
                val change = inputTotal - pinned - fee
                if (change >= dust) {
                    // The floor is checked only after the change is known to be large enough. A
                    // dust-sized change falls through to the no-change attempt first.
                    if (!enforceMinimum && fee < minimumFee(original, vsize)) {
                        return Result.BelowMinimum(minimumFee(original, vsize), vsize)
                    }
                    val outputs = outputs(original, ownScript, change)
                    return Result.Success(transaction(selection, outputs, ownScript), fee, vsize, pinned, change, added)
                }
                // Absorb the change rather than leaving a dust-sized output behind.
                val noChangeVsize = BitcoinSize.estimateVsize(selection.size, outputScripts)
                val noChangeFee = feeFor(rate, enforceMinimum, original, noChangeVsize)
                val paid = inputTotal - pinned
                if (paid >= noChangeFee) {
                    val minimum = minimumFee(original, noChangeVsize)
                    // The whole surplus `paid` becomes the fee here, so it is `paid` that is
                    // compared to the floor, not noChangeFee.
                    if (!enforceMinimum && paid < minimum) {
                        return Result.BelowMinimum(minimum, noChangeVsize)
                    }
                    val outputs = outputs(original, ownScript, BigInteger.ZERO)
                    return Result.Success(transaction(selection, outputs, ownScript), paid, noChangeVsize, pinned, BigInteger.ZERO, added)
                }
            }

            // Each round adds the next unused coin in CoinSelector.ORDER. Once the pool is used
            // up, the build fails.
            if (added >= pool.size) return Result.Failure(WalletError.InsufficientFundsWithFee)
            selection += pool[added]
            added += 1
        }
    }

    private fun feeFor(rate: Long, enforceMinimum: Boolean, original: BitcoinOriginal, vsize: Int): BigInteger {
        val byRate = vsize.toBigInteger() * BigInteger.valueOf(rate)
        // With enforceMinimum, the fee is raised to the floor here, so the BelowMinimum results in
        // build are never returned.
        return if (enforceMinimum) byRate.max(minimumFee(original, vsize)) else byRate
    }

    /** Recipients keep their order; change takes the place of the first own output. */
    private fun outputs(original: BitcoinOriginal, ownScript: ByteArray, change: BigInteger): List<TxOutput> {
        var placed = false
        val result = buildList {
            for (output in original.outputs) {
                if (!output.scriptPubKey.contentEquals(ownScript)) {
                    add(output)
                } else if (!placed && change.signum() > 0) {
                    placed = true
                    add(TxOutput(change, ownScript))
                }
            }
            // Without an own output to replace, the change is appended last.
            if (!placed && change.signum() > 0) add(TxOutput(change, ownScript))
        }
        return result
    }

    private fun transaction(inputs: List<Utxo>, outputs: List<TxOutput>, ownScript: ByteArray): BitcoinTransaction =
        BitcoinTransaction(
            inputs = inputs.map {
                // Every input is recorded with ownScript as the script it spends.
                TxInput(
                    txid = it.txid,
                    vout = it.vout,
                    value = it.value,
                    scriptPubKey = ownScript,
                )
            },
            outputs = outputs,
        )
}
