package com.melrora.wallet.kit.bitcoin

import java.math.BigInteger

sealed interface CoinSelectionResult {
    data class Success(
        val selected: List<Utxo>,
        val inputTotal: BigInteger,
        val amount: BigInteger,
        val fee: BigInteger,
        /** Amount returned to the change address; zero when there is no change output. */
        val change: BigInteger,
        val vsize: Int,
    ) : CoinSelectionResult {
        /**
         * Negative change is treated the same as zero, so no change output is created.
         */
        val hasChange: Boolean get() = change.signum() > 0

        /** True when the fee is more than 25% of the amount being sent. */
        val feeExceeds25Percent: Boolean get() = fee.shiftLeft(2) > amount
    }

    data class Failure(val error: CoinSelectionError) : CoinSelectionResult
}
