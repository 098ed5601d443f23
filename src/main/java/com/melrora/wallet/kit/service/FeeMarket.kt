/*
 * Gathers the fee inputs for each chain family into one closed hierarchy, so an exhaustive `when`
 * over FeeMarket covers Bitcoin, Dogecoin, Evm and Tron. The two UTXO variants carry fee-rate
 * tiers, spendable coins, a recipient and a selection policy, while Evm and Tron carry prices,
 * limits and balances as BigInteger.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.bitcoin.BitcoinRecipient
import com.melrora.wallet.kit.bitcoin.Utxo
import com.melrora.wallet.kit.bitcoin.UtxoPolicy
import com.melrora.wallet.kit.chains.EvmTransactionType
import java.math.BigInteger

sealed interface FeeMarket {
    /**
     * Three fee tiers, with policy defaulting to UtxoPolicy.BITCOIN.
     */
    data class Bitcoin(
        val fastestFee: Long,
        val halfHourFee: Long,
        val hourFee: Long,
        val utxos: List<Utxo>,
        val recipient: BitcoinRecipient,
        val policy: UtxoPolicy = UtxoPolicy.BITCOIN,
    ) : FeeMarket

    /**
     * Adds minFeeRate beside its three tiers, and the caller must always pass a policy because
     * there is no default.
     */
    data class Dogecoin(
        val fastRate: Long,
        val normalRate: Long,
        val slowRate: Long,
        val minFeeRate: Long,
        val utxos: List<Utxo>,
        val recipient: BitcoinRecipient,
        val policy: UtxoPolicy,
    ) : FeeMarket

    /**
     * gasPrice and tokenBalance may be null, and l1Fee and l1FeeReserve stay zero unless supplied.
     */
    data class Evm(
        val transactionType: EvmTransactionType,
        val baseFeePerGas: BigInteger,
        val suggestedPriorityFeePerGas: BigInteger,
        val minPriorityFeePerGas: BigInteger,
        val gasPrice: BigInteger?,
        val minGasPrice: BigInteger,
        val gasLimit: BigInteger,
        val minimumGasLimit: BigInteger,
        val nativeBalance: BigInteger,
        val tokenBalance: BigInteger?,
        val l1Fee: BigInteger = BigInteger.ZERO,
        val l1FeeReserve: BigInteger = BigInteger.ZERO,
    ) : FeeMarket

    /**
     * Wraps FeeParameters.Tron together with energy pricing, a fee cap and two balances.
     */
    data class Tron(
        val parameters: FeeParameters.Tron,
        val energyPrice: BigInteger,
        val fullEnergyCost: BigInteger,
        val maxFeeLimit: BigInteger,
        val nativeBalance: BigInteger,
        val assetBalance: BigInteger,
    ) : FeeMarket
}
