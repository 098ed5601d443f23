package com.melrora.wallet.kit.bitcoin

import java.math.BigInteger

/**
 * Selects spendable outpoints, decides whether a change output is worth
 * creating and works out the resulting fee.
 *
 * The fee is computed from the policy's size estimate for the transaction
 * being built, with and without a change output.
 */
object CoinSelector {
    /**
     * Order in which unspent outpoints are considered.
     *
     * Highest satoshi value first, ties broken by txid and then by vout, so
     * the ordering is deterministic.
     */
    val ORDER: Comparator<Utxo> = compareByDescending<Utxo> { it.value }
        .thenBy { it.txid.lowercase() }
        .thenBy { it.vout }

    /**
     * Takes inputs until amount plus fee is covered. Shortfalls and dust return Failure; bad
     * arguments throw.
     */
    public fun select(

        utxos: List<Utxo>,

        recipient: BitcoinRecipient,

        /** Recipient amount, or null when sending max. */
        amount: BigInteger?,

        feeRate: Long,
        sendMax: Boolean,
        policy: UtxoPolicy = UtxoPolicy.BITCOIN,
    ): CoinSelectionResult {
        require(feeRate >= 1) { "fee rate must be at least 1" }
        // A null dust limit means the policy has no such recipient type.
        val dust = policy.dustLimit(recipient.type)
            ?: throw IllegalArgumentException("not a recipient type on this chain")
        // ORDER sorts highest value first, so the largest outpoints are tried before smaller ones.
        val ordered = utxos.sortedWith(ORDER)
        val recipientLen = recipient.scriptPubKey.size

        if (sendMax) {
            var total = BigInteger.ZERO
            for (u in ordered) total += u.value
            // A send-max spends everything and has no change output.
            val vbytes = policy.estimateSize(ordered.size, listOf(recipientLen))
            val fee = policy.fee(vbytes, feeRate)
            val send = total - fee
            // Checked after the fee, so an empty list or a fee using the whole balance both report
            // insufficient funds.
            if (ordered.isEmpty() || send.signum() <= 0) {
                return CoinSelectionResult.Failure(CoinSelectionError.INSUFFICIENT_FUNDS)
            }
            if (send < dust) return CoinSelectionResult.Failure(CoinSelectionError.AMOUNT_BELOW_DUST)
            return CoinSelectionResult.Success(
                ordered, total, send, fee, BigInteger.ZERO, vbytes
            )
        }

        requireNotNull(amount) { "amount is required unless sending max" }
        if (amount < dust) return CoinSelectionResult.Failure(CoinSelectionError.AMOUNT_BELOW_DUST)
        val inputs = mutableListOf<Utxo>()
        var total = BigInteger.ZERO
        for (utxo in ordered) {
            inputs += utxo
            total += utxo.value
            val outputLens = listOf(recipientLen, policy.changeScriptLength)
            val withChange = policy.estimateSize(inputs.size, outputLens)
            val feeWithChange = policy.fee(withChange, feeRate)
            val withoutChange = policy.estimateSize(inputs.size, listOf(recipientLen))
            val feeWithoutChange = policy.fee(withoutChange, feeRate)
            // Both sizes are recomputed each pass because every added input raises the fee.
            if (total >= amount + feeWithChange) {
                val change = total - amount - feeWithChange
                // Change below the change dust limit is dropped and the whole surplus goes to the
                // fee.
                if (change >= policy.changeDustLimit) {
                    return CoinSelectionResult.Success(
                        inputs.toList(), total, amount, feeWithChange, change, withChange
                    )
                }
                // Change too small to keep: fold it into the fee.
                return CoinSelectionResult.Success(
                    inputs.toList(), total, amount, total - amount, BigInteger.ZERO, withoutChange
                )
            }
            // Covers totals too small to pay for change. E.g. amount 10000, fees 2000/1500, total
            // 11800: fee becomes 1800.
            if (total >= amount + feeWithoutChange) {
                return CoinSelectionResult.Success(
                    inputs.toList(), total, amount, total - amount, BigInteger.ZERO, withoutChange
                )
            }
        }
        return CoinSelectionResult.Failure(CoinSelectionError.INSUFFICIENT_FUNDS)
    }
}
