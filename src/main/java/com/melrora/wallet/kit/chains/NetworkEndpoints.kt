/*
 * Holds per-chain endpoint settings as a sealed set of data classes, so a `when` over
 * NetworkEndpoints must cover every chain variant.
 */
package com.melrora.wallet.kit.chains

sealed interface NetworkEndpoints {
    data class Esplora(
        val apiUrls: List<String>,
        val feeEstimatesUrl: String
    ) : NetworkEndpoints

    /**
     * If historyUrls is omitted, it is built once at construction from each api's baseUrl, in the
     * same order.
     */
    data class Utxo(
        val apis: List<UtxoApi>,
        val feeRateSource: String?,
        val historyUrls: List<String> = apis.map { it.baseUrl }
    ) : NetworkEndpoints

    data class Evm(
        val rpcUrls: List<String>,
        val blockscoutUrl: String?
    ) : NetworkEndpoints

    /**
     * By default, indexerUrls keeps only the first API URL (none if apiUrls is empty), and
     * balanceUrls reuses the full list.
     */
    data class Tron(
        val apiUrls: List<String>,
        val indexerUrls: List<String> = apiUrls.take(1),
        val balanceUrls: List<String> = apiUrls
    ) : NetworkEndpoints

    data class Solana(
        val rpcUrls: List<String>,
        val genesisHash: String
    ) : NetworkEndpoints

    data class Ton(
        val apis: List<TonApi>,
        val minIntervalMillis: Long
    ) : NetworkEndpoints

    data class Xrpl(
        val rpcUrls: List<String>
    ) : NetworkEndpoints
}
